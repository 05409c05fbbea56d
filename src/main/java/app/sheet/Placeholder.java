/*
 * Empty package-private class with no fields, methods or declared constructors.
 */
package app.sheet;

class Placeholder {
}
