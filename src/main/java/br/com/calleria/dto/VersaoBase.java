/*
 * Serializable holder for the version answer: code, name, APK file URL and two blocking flags, all
 * kept as strings and exposed through getters only. FrmPrincipalTest reads it back from
 * FrmPrincipal's VERSAO intent extra.
 */
package br.com.calleria.dto;

import java.io.Serializable;

public class VersaoBase implements Serializable {

    private String versaoCode;
    private String versaoName;
    private String arquivo;
    private String bloqueado;
    private String bloqueadoAtualizacao;

    public String getVersaoCode() {
        return versaoCode;
    }

    public String getVersaoName() {
        return versaoName;
    }

    public String getArquivo() {
        return arquivo;
    }

    public String getBloqueado() {
        return bloqueado;
    }

    public String getBloqueadoAtualizacao() {
        return bloqueadoAtualizacao;
    }

}
