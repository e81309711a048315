/*
 * Stand-in do web service de atualização (não é o serviço real): uma pequena
 * substituição que roda nesta máquina, escrita a partir de VersaoService e GetVersao.
 *
 *   java stubs/ServicoVersao.java [porta]        (0 = uma porta livre)
 *
 * GET /GetVersaoCorreta?imei=..&mac=..  JSON da VersaoBase do aparelho cadastrado em
 *                                       stubs/aparelhos.txt; aparelho desconhecido: {}
 * GET /apk/<arquivo>                    o arquivo de stubs/apk; 404 se não existir
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ServicoVersao {

    static final Path PASTA = Paths.get(System.getProperty("stubs", "stubs"));

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/GetVersaoCorreta", ServicoVersao::versaoCorreta);
        servidor.createContext("/apk/", ServicoVersao::arquivo);
        servidor.start();
        System.out.println("ServicoVersao em http://127.0.0.1:" + servidor.getAddress().getPort() + "/");
        System.out.flush();
    }

    static void versaoCorreta(HttpExchange troca) throws IOException {
        String imei = parametro(troca.getRequestURI().getRawQuery(), "imei");
        StringBuilder json = new StringBuilder("{");
        for (String linha : Files.readAllLines(PASTA.resolve("aparelhos.txt"), StandardCharsets.UTF_8)) {
            String[] c = linha.split(";", -1);
            if (linha.startsWith("#") || c.length < 5 || !c[0].trim().equalsIgnoreCase(imei)) {
                continue;
            }
            String arquivo = "http://" + troca.getRequestHeaders().getFirst("Host") + "/apk/droid" + c[1].trim() + ".apk";
            json.append(campo("versaoCode", c[1])).append(',').append(campo("versaoName", c[2])).append(',')
                    .append(campo("bloqueado", c[3])).append(',').append(campo("bloqueadoAtualizacao", c[4])).append(',')
                    .append(campo("arquivo", arquivo));
            break;
        }
        responder(troca, 200, "application/json; charset=utf-8", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    static void arquivo(HttpExchange troca) throws IOException {
        String nome = Paths.get(troca.getRequestURI().getPath()).getFileName().toString();
        Path arquivo = PASTA.resolve("apk").resolve(nome);
        if (Files.isRegularFile(arquivo)) {
            responder(troca, 200, "application/vnd.android.package-archive", Files.readAllBytes(arquivo));
        } else {
            responder(troca, 404, "text/plain", ("Arquivo não encontrado: " + nome).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String parametro(String query, String nome) {
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                if (kv[0].equals(nome)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return "";
    }

    static String campo(String nome, String valor) {
        return "\"" + nome + "\":\"" + valor.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void responder(HttpExchange troca, int status, String tipo, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(status, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }
}
