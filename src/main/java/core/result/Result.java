/*
 * Marks a failed outcome by wrapping its Throwable in Failure, so any other object stands for a
 * success value. exceptionOrNull gets the throwable back from a Failure and returns null for
 * anything else.
 */
package core.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Result<T> implements Serializable {

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public boolean equals(Object obj) {
            // Two failures are equal when their exceptions are equal, a check that also accepts
            // two null exceptions.
            return (obj instanceof Failure) && Intrinsics.areEqual(this.exception, ((Failure) obj).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return a.StringBuilders.startWith("Failure(").append(this.exception).append(')').toString();
        }
    }

    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).exception;
        }
        return null;
    }
}
