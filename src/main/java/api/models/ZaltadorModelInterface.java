/*
 * Declares no members and serves as a marker type.
 */
package api.models;

public interface ZaltadorModelInterface {
}
