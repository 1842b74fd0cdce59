/*
 * Subclass of the base model that adds no fields or behaviour.
 */
package api.models;

public class ZaltadorMapsAutocompleteResult extends ZaltadorBaseModel {
}
