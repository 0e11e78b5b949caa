// Stand-in do servidor relay da empresa (ver README), so para rodar e testar o app aqui: guarda em
// memoria aparelhos, codigos de pareamento, sessoes, segmentos recebidos e selos, e responde as
// chamadas do ApiClient e da FilaDeUpload com os status que o app confere. O lado do operador sao
// chamadas simples em /operador. Roda com: java stubs/relay/Relay.java <porta> (so em 127.0.0.1).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Relay {
    record Aparelho(String id, String secret, String modelo) {}

    static class Sessao {
        final String id, aparelho, token = novoId();
        boolean aberta = true;
        Integer selo;
        final Map<Integer, byte[]> segmentos = new TreeMap<>(); // numero -> o que chegou

        Sessao(String id, String aparelho) {
            this.id = id;
            this.aparelho = aparelho;
        }
    }

    static final SecureRandom random = new SecureRandom();
    static final Set<String> codigos = new HashSet<>();
    static final Map<String, Aparelho> aparelhos = new LinkedHashMap<>();
    static final Map<String, Sessao> sessoes = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", t -> {
            try (t) {
                String[] r;
                synchronized (Relay.class) {
                    r = atender(t.getRequestMethod(), t.getRequestURI().getPath().split("/"), t);
                }
                byte[] corpo = r[1].getBytes(StandardCharsets.UTF_8);
                t.getResponseHeaders().set("Content-Type", "application/json");
                t.sendResponseHeaders(Integer.parseInt(r[0]), r[0].equals("204") ? -1 : corpo.length);
                if (!r[0].equals("204")) t.getResponseBody().write(corpo);
            }
        });
        server.start();
        System.out.println("relay em http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Devolve {status, corpo}. p = o caminho partido em "/", p[0] vazio. */
    static String[] atender(String metodo, String[] p, HttpExchange t) throws IOException {
        String rota = metodo + " " + (p.length > 1 ? p[1] : "") + "/" + (p.length > 2 ? p[2] : "");
        byte[] bruto = t.getRequestBody().readAllBytes();
        String corpo = new String(bruto, StandardCharsets.UTF_8);
        switch (rota) {
            case "POST v1/devices" -> {
                if (p.length == 4 && p[3].equals("pair")) {
                    String codigo = campo(corpo, "code");
                    if (codigo == null || !codigos.remove(codigo)) return erro(403, "codigo invalido ou ja usado");
                    Aparelho a = new Aparelho(novoId(), novoId(), campo(corpo, "model"));
                    aparelhos.put(a.id(), a);
                    return ok(json("deviceId", a.id(), "deviceSecret", a.secret(), "orgId", "org-1", "label", a.modelo()));
                }
                if (p.length != 5 || !autorizado(p[3], t)) return erro(401, "nao autorizado");
                Sessao s = sessaoAberta(p[3]);
                switch (p[4]) {
                    case "stop" -> {
                        if (s == null) return erro(409, "nenhuma sessao aberta");
                        s.aberta = false;
                        return ok("{}");
                    }
                    case "unpair" -> {
                        aparelhos.remove(p[3]);
                        if (s != null) s.aberta = false;
                        return ok("{}");
                    }
                }
            }
            case "GET v1/devices" -> {
                if (p.length != 5 || !p[4].equals("session") || !autorizado(p[3], t)) return erro(401, "nao autorizado");
                Sessao s = sessaoAberta(p[3]);
                if (s == null) return new String[] {"204", ""};
                // sem livekitUrl: o app usa o seu endereco padrao
                return ok(json("sessionId", s.id, "token", s.token, "room", "sala-" + s.id));
            }
            case "POST v1/sessions" -> {
                String aparelho = t.getRequestHeaders().getFirst("x-device-id");
                if (p.length < 5 || aparelho == null || !autorizado(aparelho, t)) return erro(401, "nao autorizado");
                Sessao s = sessoes.get(p[3]);
                if (s == null || !s.aparelho.equals(aparelho)) return erro(404, "sessao de outro aparelho");
                if (p[4].equals("seal")) {
                    if (s.selo != null) return erro(409, "ja selada");
                    s.selo = Integer.valueOf(t.getRequestHeaders().getFirst("x-total-segments"));
                    return ok("{}");
                }
                if (p[4].equals("segments") && p.length == 6) {
                    s.segmentos.put(Integer.valueOf(p[5]), bruto);
                    return ok("{}");
                }
            }
            case "POST operador/codigos" -> {
                String codigo = String.valueOf(100000 + random.nextInt(900000));
                codigos.add(codigo);
                return ok(json("code", codigo));
            }
            case "POST operador/sessoes" -> {
                // abre: /operador/sessoes?device=ID; encerra: /operador/sessoes/ID/fim
                if (p.length == 5 && p[4].equals("fim") && sessoes.containsKey(p[3])) {
                    sessoes.get(p[3]).aberta = false;
                    return ok("{}");
                }
                String q = t.getRequestURI().getQuery(), aparelho = q == null ? null : q.replace("device=", "");
                if (!aparelhos.containsKey(aparelho)) return erro(404, "aparelho desconhecido");
                if (sessaoAberta(aparelho) != null) return erro(409, "ja ha sessao aberta");
                Sessao s = new Sessao(novoId(), aparelho);
                sessoes.put(s.id, s);
                return ok(json("sessionId", s.id));
            }
            case "GET operador/estado" -> {
                return ok("{\"codigos\":" + lista(codigos.stream().map(Relay::texto))
                    + ",\"aparelhos\":" + lista(aparelhos.values().stream().map(a -> json("id", a.id(), "modelo", a.modelo())))
                    + ",\"sessoes\":" + lista(sessoes.values().stream().map(s -> json("id", s.id, "aparelho", s.aparelho)
                        .replace("}", ",\"aberta\":" + s.aberta + ",\"selo\":" + s.selo + ",\"segmentos\":"
                            + lista(s.segmentos.entrySet().stream().map(e -> "{\"numero\":" + e.getKey() + ",\"bytes\":" + e.getValue().length + "}")) + "}")))
                    + "}");
            }
        }
        return erro(404, "rota desconhecida");
    }

    static boolean autorizado(String aparelho, HttpExchange t) {
        Aparelho a = aparelhos.get(aparelho);
        return a != null && ("Bearer " + a.secret()).equals(t.getRequestHeaders().getFirst("Authorization"));
    }

    static Sessao sessaoAberta(String aparelho) {
        return sessoes.values().stream().filter(s -> s.aberta && s.aparelho.equals(aparelho)).findFirst().orElse(null);
    }

    static String novoId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** O valor texto de um campo no JSON que o app manda (sem aninhamento nem escapes). */
    static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + nome + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String texto(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    static String json(String... chaveValor) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < chaveValor.length; i += 2) j.add(texto(chaveValor[i]) + ":" + texto(chaveValor[i + 1]));
        return j.toString();
    }

    static String lista(java.util.stream.Stream<String> itens) {
        return itens.collect(Collectors.joining(",", "[", "]"));
    }

    static String[] ok(String corpo) {
        return new String[] {"200", corpo};
    }

    static String[] erro(int status, String mensagem) {
        return new String[] {String.valueOf(status), json("erro", mensagem)};
    }
}
