/*
 * A stateless singleton whose toString gives the Kotlin unit name.
 */
package core.result;

public final class Unit {
    public static final Unit instance = new Unit();

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
