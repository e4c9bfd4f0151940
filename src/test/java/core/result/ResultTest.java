/*
 * Checks Result.Failure: exceptionOrNull returns the wrapped exception itself for a failure and
 * null for a plain value, and two failures are equal only when they hold the same exception
 * instance.
 */
package core.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ResultTest {

    @Test
    public void failureCarriesException() {
        IllegalStateException error = new IllegalStateException("x");
        Result.Failure failure = new Result.Failure(error);

        assertSame(error, Result.exceptionOrNull(failure));
        assertNull(Result.exceptionOrNull("value"));
        assertEquals(new Result.Failure(error), failure);
        // Same type and message but a new instance: exceptions compare by identity, so the
        // failures differ.
        assertNotEquals(new Result.Failure(new IllegalStateException("x")), failure);
        assertEquals("Failure(java.lang.IllegalStateException: x)", failure.toString());
    }
}
