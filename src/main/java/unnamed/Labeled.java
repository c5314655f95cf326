/*
 * Contract for types that expose both a name and a value as Strings.
 */
package unnamed;

public interface Labeled {
    String name();

    String value();
}
