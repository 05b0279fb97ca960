/*
 * Thrown by ServiceGenerator when Retrofit rejects the base URL. It carries no message.
 */
package hu.ixsazo.backstagemobile.retrofit;

public class InvalidApiUrlException extends IllegalArgumentException {

}
