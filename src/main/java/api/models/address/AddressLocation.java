/*
 * Holds an address result's x and y coordinates as package-private floats.
 */
package api.models.address;

public class AddressLocation{
    float x;
    float y;
}
