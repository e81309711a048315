-- Stand-in do banco do aplicativo principal br.com.calleria (não é o banco real):
-- /data/data/br.com.calleria/databases/<empresa>.sqlite3, só a tabela que este app lê e grava.
CREATE TABLE TB_PARAMETROS (NOME TEXT PRIMARY KEY, VALOR TEXT);
INSERT INTO TB_PARAMETROS (NOME, VALOR) VALUES ('HostComunicacaoWebServicesUpdate', '');
INSERT INTO TB_PARAMETROS (NOME, VALOR) VALUES ('ArquivoFullProximaConexao', '0');
INSERT INTO TB_PARAMETROS (NOME, VALOR) VALUES ('ConexaoCompletaObrigatoria', '0');
INSERT INTO TB_PARAMETROS (NOME, VALOR) VALUES ('AplicativoAtualizado', '0');
