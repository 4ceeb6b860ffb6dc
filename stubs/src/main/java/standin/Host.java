/*
 * Runs the plugin outside Confluence. The constructor parses the descriptor, migrates its entities
 * and registers every host service before scanning the plugin's package, so that refresh() can
 * wire the plugin's constructors; only then does it build the descriptor's macros from that
 * context. serve() must come before port(), googleUrl() or stop(), which read the servers it sets
 * up. REST calls and page requests run on a cached thread pool.
 */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.plugins.featurediscovery.service.FeatureDiscoveryService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.ralnero.analytics.confluence.AnalyticsService;
import com.ralnero.confluence.plugin.drive.configuration.credential.GoogleCredentialService;
import com.ralnero.confluence.plugin.drive.service.DefaultGoogleAuthFlowService;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the Confluence host, which is not rebuilt here: it does the host's part and no more.
 * It reads the plugin descriptor (atlassian-plugin.xml), builds the plugin's Spring context from the
 * package of the descriptor's key with the host services registered first, and migrates the
 * descriptor's ActiveObjects entities into an in-memory H2 database. serve() then answers HTTP on
 * loopback: the descriptor's REST module, with the user taken from HTTP Basic auth (any password, as
 * sign-in is not rebuilt; no header, no user); a page store whose pages render through the
 * descriptor's macros; and the Google OAuth stand-in, at which it points the token endpoint.
 */
public final class Host {
    public static final String CLIENT_ID = "local-client-id.apps.googleusercontent.com";
    public static final String CLIENT_SECRET = "local-client-secret";
    public static final String API_KEY = "local-api-key";
    /** Confluence's own licence, which the plugin reads for the user tier: unlimited. */
    private static final int UNLIMITED_USERS = -1;
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    /** UPM: no licence, unless a test's own call installs one. */
    public final StandInLicenseManager pluginLicenseManager = new StandInLicenseManager();
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final StorageFormat storageFormat = new StorageFormat();
    private final Element descriptor;
    private final Map<String, Macro> macros = new HashMap<>();
    private final Map<Long, ContentEntityObject> pages = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private GoogleOAuthStandIn google;

    public Host() throws Exception {
        try (InputStream in = Host.class.getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        final String pluginKey = descriptor.getAttribute("key");

        final String tablePrefix = "AO_" + DigestUtils.md5Hex(pluginKey).substring(0, 6).toUpperCase() + "_";
        // Unlike Confluence, which keeps ActiveObjects tables in its configured database, each
        // Host gets its own in-memory H2 database, named by a random UUID. DB_CLOSE_DELAY=-1 keeps
        // it open while the JVM runs, even with no connection, and its data is lost when the JVM
        // exits.
        final ActiveObjects activeObjects = new ActiveObjects(EntityManagerBuilder
                .url("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1").username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(tablePrefix::concat))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .build());
        final NodeList entities = descriptor.getElementsByTagName("entity");
        for (int i = 0; i < entities.getLength(); i++) {
            @SuppressWarnings("unchecked")
            final Class<? extends RawEntity<?>> entity = (Class<? extends RawEntity<?>>) Class.forName(entities.item(i).getTextContent().trim());
            activeObjects.migrate(entity);
        }

        final Map<String, Object> globalSettings = Map.of(
                GoogleCredentialService.CLIENT_ID_KEY, CLIENT_ID,
                GoogleCredentialService.CLIENT_SECRET_KEY, CLIENT_SECRET,
                GoogleCredentialService.API_KEY_KEY, API_KEY);

        context.registerBean(ActiveObjects.class, () -> activeObjects);
        context.registerBean(PluginSettingsFactory.class, () -> () -> globalSettings::get);
        context.registerBean(RequestFactory.class, HttpRequestFactory::new);
        context.registerBean(PluginLicenseManager.class, () -> pluginLicenseManager);
        context.registerBean(LicenseService.class, () -> () -> () -> UNLIMITED_USERS);
        context.registerBean(EventPublisher.class, () -> eventPublisher);
        context.registerBean(VelocityHelperService.class, VelocityTemplates::new);
        context.registerBean(XhtmlContent.class, () -> storageFormat);
        // The remote user comes only from the thread-local that the REST handler sets. Page
        // requests never set it, so macros get null where Confluence would give the viewing user.
        context.registerBean(UserManager.class, () -> () -> Optional.ofNullable(AuthenticatedUserThreadLocal.get())
                .<UserProfile>map(user -> user::getKey).orElse(null));
        context.registerBean(SystemInformationService.class, () -> new SystemInformationService() { });
        context.registerBean(PluginAccessor.class, () -> new PluginAccessor() { });
        context.registerBean(FeatureDiscoveryService.class, () -> new FeatureDiscoveryService() { });
        context.registerBean(I18nResolver.class, () -> new I18nResolver() { });
        context.registerBean(PluginLicenseEventRegistry.class, () -> new PluginLicenseEventRegistry() { });
        context.registerBean(ThreadLocalDelegateExecutorFactory.class, () -> new ThreadLocalDelegateExecutorFactory() { });
        context.registerBean(BandanaManager.class, () -> new BandanaManager() { });
        // The maker's analytics library is bundled with the plugin, and so is its component.
        context.registerBean(AnalyticsService.class);
        context.scan(pluginKey);
        context.refresh();

        final NodeList macroModules = descriptor.getElementsByTagName("xhtml-macro");
        for (int i = 0; i < macroModules.getLength(); i++) {
            final Element module = (Element) macroModules.item(i);
            macros.put(module.getAttribute("name"), (Macro) create(Class.forName(module.getAttribute("class"))));
        }
    }

    public static void main(String[] args) throws Exception {
        final Host host = new Host().serve(Integer.getInteger("host.port", 8090), Integer.getInteger("google.port", 8091));
        LOG.info("Confluence stand-in at http://localhost:{}, Google OAuth stand-in at {}", host.port(), host.googleUrl());
    }

    /**
     * Starts the Google OAuth stand-in and the host's HTTP server on loopback; port 0 takes a free
     * port.
     */
    public Host serve(int port, int googlePort) throws Exception {
        final Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        final HttpHandler restHandler = restHandler(rest.getElementsByTagName("package").item(0).getTextContent().trim());

        google = new GoogleOAuthStandIn(CLIENT_ID, CLIENT_SECRET, googlePort);
        // The property is JVM-wide, so two Hosts serving in one JVM overwrite each other's value.
        System.setProperty(DefaultGoogleAuthFlowService.GOOGLE_OAUTH2_ENDPOINT_PROPERTY, google.url() + "/token");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"), restHandler);
        server.createContext("/pages/", this::handlePage);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String googleUrl() {
        return google.url();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
        google.stop();
        context.close();
    }

    /**
     * Creates a plugin class that the descriptor names, its constructor wired from the plugin's
     * context, as the host does for the REST resources and the macros.
     */
    public Object create(Class<?> pluginClass) {
        return context.getAutowireCapableBeanFactory().createBean(pluginClass);
    }

    /**
     * The REST module's resources, found with Spring's scanner, as Jersey 1's own cannot read Java 17
     * classes.
     */
    private HttpHandler restHandler(String resourcePackage) throws ClassNotFoundException {
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        final DefaultResourceConfig config = new DefaultResourceConfig();
        for (BeanDefinition resource : scanner.findCandidateComponents(resourcePackage)) {
            config.getSingletons().add(create(Class.forName(resource.getBeanClassName())));
        }
        config.getSingletons().add(new JacksonJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        final HttpHandler jersey = ContainerFactory.createContainer(HttpHandler.class, config);
        return exchange -> {
            AuthenticatedUserThreadLocal.set(basicAuthUser(exchange.getRequestHeaders().getFirst("Authorization")));
            try {
                jersey.handle(exchange);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        };
    }

    private static ConfluenceUser basicAuthUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        final String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), UTF_8);
        final UserKey userKey = new UserKey(credentials.split(":", 2)[0]);
        return () -> userKey;
    }

    /**
     * PUT /pages/{id} creates or updates the page with the storage-format body and publishes
     * PageCreateEvent or PageUpdateEvent; GET /pages/{id} renders it.
     */
    private void handlePage(HttpExchange exchange) throws IOException {
        final long id;
        try {
            id = Long.parseLong(exchange.getRequestURI().getPath().substring("/pages/".length()));
        } catch (NumberFormatException e) {
            send(exchange, 404, "text/plain", "No such page");
            return;
        }
        final ContentEntityObject page = pages.get(id);
        if (exchange.getRequestMethod().equals("PUT")) {
            final String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            if (page == null) {
                final ContentEntityObject created = new ContentEntityObject(id, body);
                pages.put(id, created);
                eventPublisher.publish(new PageCreateEvent(created));
                send(exchange, 201, "text/plain", "");
            } else {
                page.setBodyAsString(body);
                eventPublisher.publish(new PageUpdateEvent(page));
                send(exchange, 200, "text/plain", "");
            }
        } else if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "text/plain", "Only GET and PUT");
        } else if (page == null) {
            send(exchange, 404, "text/plain", "No such page");
        } else {
            try {
                send(exchange, 200, "text/html; charset=utf-8", storageFormat.render(page.getBodyAsString(), definition -> {
                    final Macro macro = macros.get(definition.getName());
                    try {
                        // Confluence shows a placeholder for an unknown macro and an error panel
                        // for a failed one. Here an unknown macro gives null, left to
                        // StorageFormat.render, and a failed one gives the exception's bare
                        // message; the macro body is always null.
                        return macro == null ? null : macro.execute(definition.getParameters(), null,
                                new DefaultConversionContext(page.toPageContext()));
                    } catch (MacroExecutionException e) {
                        return e.getMessage();
                    }
                }));
            } catch (XhtmlException e) {
                send(exchange, 500, "text/plain", "The page body is not valid storage format: " + e.getMessage());
            }
        }
    }

    static Map<String, String> decodeForm(String encoded) {
        final Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final String[] nameAndValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameAndValue[0], UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], UTF_8) : "");
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
