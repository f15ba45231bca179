/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package id.go.norsaren.sambara;

public interface Marker {
}
