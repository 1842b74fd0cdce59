/*
 * Adds nothing to the base model; only its type sets it apart.
 */
package api.models;

public class ZaltadorPaymentToken extends ZaltadorBaseModel {
}
