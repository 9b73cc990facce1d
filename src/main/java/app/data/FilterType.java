/*
 * Declares five plain enum constants, with no fields, constructors or methods of its own.
 */
package app.data;

public enum FilterType {
    BY_SERVICE,
    BY_USER,
    BY_GROUP,
    BY_TEXT,
    BY_EMPLOYEE
}
