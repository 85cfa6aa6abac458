/*
 * Groups two permission name strings, both prefixed with the app package, as constants for use in
 * code.
 */
package br.com.belrelia.enterprise.degust.appconsumidor.bobs;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "br.com.belrelia.enterprise.degust.appconsumidor.bobs.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "br.com.belrelia.enterprise.degust.appconsumidor.bobs.permission.RECEIVE_ADM_MESSAGE";
  }
}
