/*
 * Holds a single static field shared across the whole process; it stays null until assigned.
 */
package br.com.calleria.bo;

public class Parametros {

    public static String hostWebServiceVersoes;

}
