package org.zenmevik.mobile.nucleo;

/**
 * Manifesto (ou chave) que tem de ser recusado. Não é IOException: falha de rede e dado recusado
 * seguem caminhos diferentes.
 */
public final class ErroManifesto extends Exception {
    private static final long serialVersionUID = 1L;

    public ErroManifesto(String mensagem) {
        super(mensagem);
    }
}
