/*
 * A stand-in for the cloud hosts this machine lacks: AWS (every service the SDK reaches through
 * WTFCODE_CLOUD_ENDPOINT, its endpointOverride), Google Cloud's and Azure's REST APIs and token endpoints
 * (CloudEnvironment.rest sends them to <endpoint>/<host><path>?<query>), and the Kubernetes API servers a
 * kubeconfig names as <endpoint>/<a host name>.
 *
 *   java stubs/cloud/CloudStub.java <port> <answers-folder>     (port 0: any free port)
 *
 * Listens on 127.0.0.1 and prints "listening on 127.0.0.1:<port>" once ready. It answers from the folder's
 * files only: it computes no answer, checks no signature, keeps no state.
 *
 * Which file answers a request:
 *  - Signed with AWS SigV4 (Authorization "... Credential=AKID/20250101/<region>/<service>/aws4_request"),
 *    <service> being the signing name (cloudwatch is "monitoring", elbv2 "elasticloadbalancing"):
 *      with an operation, from X-Amz-Target (after its last '.') or the Action parameter (query or form body):
 *        aws/<region>/<service>/<Operation>, or aws/<region>/<service>/<Operation>@<token> for a later page;
 *      otherwise (REST services: S3 path-style, Route 53, Lambda, EKS, X-Ray, ...) by path, as below, under
 *        aws/<region>/<service>, with @<token> added to the path when a JSON body carries the paging token.
 *    The paging token is the parameter or top-level JSON field named NextToken, Marker, ContinuationToken,
 *    ExclusiveStartKey, ... (any case; see TOKENS); an object's token is its JSON text; each '/' in it becomes '_'.
 *  - Any other request, by path: its first segment is the host. The first regular file of
 *      <path>?<raw query>, <path>/_?<raw query>, <path>, <path>/_
 *    answers (the query ones only when there is a query; the path percent-decoded). A path that is also a
 *    folder (/api/v1/pods and /api/v1/pods/x) is answered from the file "_" inside it.
 *
 * A file answers 200 with its content, unless its first line is "HTTP <status>": then that status with the rest.
 * The content type follows the body: XML when it starts with '<', else JSON (for a request with X-Amz-Target,
 * the request's own application/x-amz-json-1.0 or 1.1). No file: 404 with a body naming the files looked for,
 * as an error the caller reads (XML for the AWS services that speak XML, else JSON with "message").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStub {
    private static final Pattern SCOPE = Pattern.compile("Credential=[^/,\\s]+/\\d{8}/([^/]+)/([^/]+)/aws4_request");
    private static final Set<String> TOKENS = Set.of(
        "nexttoken", "marker", "nextmarker", "continuationtoken", "continuation-token", "paginationtoken",
        "startingtoken", "pagetoken", "position", "exclusivestarttablename", "exclusivestartkey");
    private static final Pattern JSON_TOKEN = Pattern.compile("\"([A-Za-z-]+)\"\\s*:\\s*([\"{])");

    private static Path root;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java CloudStub.java <port> <answers-folder>");
            System.exit(2);
        }
        root = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange);
            } catch (Exception e) {
                send(exchange, 500, ("{\"message\":\"stand-in failed: " + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        boolean form = contentType.startsWith("application/x-www-form-urlencoded");
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");

        List<Path> candidates;
        boolean xml = false;
        Matcher aws = SCOPE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (aws.find()) {
            Path base = root.resolve("aws").resolve(aws.group(1)).resolve(aws.group(2));
            Map<String, String> params = params(query);
            if (form) params.putAll(params(text));
            String operation = target != null ? target.substring(target.lastIndexOf('.') + 1) : params.get("Action");
            xml = target == null && (operation != null || aws.group(2).matches("s3|route53|cloudfront"));
            if (operation != null) {
                String token = token(params);
                if (token == null && !form) token = token(text);
                candidates = List.of(base.resolve(operation + (token == null ? "" : "@" + token)));
            } else {
                String token = form ? null : token(text);
                candidates = byPath(base, path + (token == null ? "" : "@" + token), query);
            }
        } else {
            candidates = byPath(root, path, query);
        }

        for (Path file : candidates) {
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                serve(exchange, Files.readAllBytes(file), target != null ? contentType : null);
                return;
            }
        }
        StringBuilder names = new StringBuilder();
        for (Path file : candidates) names.append(names.length() == 0 ? "" : " or ").append(file);
        String message = "No answer file: " + names;
        // An AWS service that speaks XML reads its error from XML; everything else from JSON.
        String error = "<Error><Code>NoAnswerFile</Code><Message>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>";
        String service = xml ? aws.group(2) : "";
        String answer = xml
            ? (service.equals("s3") ? error : service.equals("ec2") ? "<Response><Errors>" + error + "</Errors></Response>" : "<ErrorResponse>" + error + "</ErrorResponse>")
            : "{\"__type\":\"NoAnswerFile\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, 404, answer.getBytes(StandardCharsets.UTF_8), xml ? "text/xml" : (target != null ? contentType : "application/json"));
    }

    /** The files that may answer a path, most specific first. */
    private static List<Path> byPath(Path base, String path, String query) {
        String relative = path.replaceAll("^/+", "");
        Path at = base.resolve(relative).normalize();
        List<Path> candidates = new ArrayList<>();
        if (query != null && !query.isEmpty()) {
            if (!relative.isEmpty()) candidates.add(at.resolveSibling(at.getFileName() + "?" + query));
            candidates.add(at.resolve("_?" + query));
        }
        candidates.add(at);
        candidates.add(at.resolve("_"));
        return candidates;
    }

    /** The paging token among query or form parameters. */
    private static String token(Map<String, String> params) {
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (TOKENS.contains(p.getKey().toLowerCase())) return p.getValue().replace('/', '_');
        }
        return null;
    }

    /** The paging token in a JSON body: a string's value, or an object's JSON text. */
    private static String token(String json) {
        Matcher m = JSON_TOKEN.matcher(json);
        while (m.find()) {
            if (!TOKENS.contains(m.group(1).toLowerCase())) continue;
            int start = m.end() - 1;
            int end = start + 1;
            if (json.charAt(start) == '"') {
                while (end < json.length() && json.charAt(end) != '"') end += json.charAt(end) == '\\' ? 2 : 1;
                return json.substring(start + 1, Math.min(end, json.length())).replace("\\/", "/").replace('/', '_');
            }
            for (int depth = 1; end < json.length() && depth > 0; end++) {
                if (json.charAt(end) == '{') depth++;
                if (json.charAt(end) == '}') depth--;
            }
            return json.substring(start, end).replace('/', '_');
        }
        return null;
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** A file's answer: its status line, if any, then the body, typed by its first character. */
    private static void serve(HttpExchange exchange, byte[] content, String awsJson) throws IOException {
        int status = 200;
        String text = new String(content, StandardCharsets.UTF_8);
        if (text.startsWith("HTTP ")) {
            int eol = text.indexOf('\n');
            String line = (eol < 0 ? text : text.substring(0, eol)).substring(5).trim();
            status = Integer.parseInt(line.split("\\s+")[0]);
            text = eol < 0 ? "" : text.substring(eol + 1);
            content = text.getBytes(StandardCharsets.UTF_8);
        }
        String type;
        if (text.stripLeading().startsWith("<")) type = "text/xml";
        else if (awsJson != null && awsJson.startsWith("application/x-amz-json")) type = awsJson;
        else if (awsJson != null) type = "application/x-amz-json-1.1";
        else type = "application/json";
        send(exchange, status, content, type);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD") || status == 204 || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) exchange.getResponseBody().write(body);
    }
}
