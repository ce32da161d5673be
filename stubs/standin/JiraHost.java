/*
 * Starts an embedded Jetty server in Jira's place: it exports the SAL properties before loading
 * the plug-in's Spring context, as importOsgiService fails for any type not yet exported, then
 * maps the REST replacement, the plug-in's servlets and its web-items. Unlike Jira, it keeps no
 * session, so each request must carry its own Basic credentials.
 */
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Jira host, which can't be had here: Jetty at http://localhost:8080 doing Jira's
 * part for this plug-in. It serves each servlet of atlassian-plugin.xml under
 * /plugins/servlet/&lt;url-pattern&gt;, loads the plug-in's Spring context, signs in whoever sends HTTP
 * Basic credentials (any user name and password), and serves the REST replacement under /rest.
 * Settings are system properties: jira.baseurl, jira.title (the display name) and atm.projects
 * (the project keys that the REST replacement lists, comma-separated).
 */
public class JiraHost {
    public static final int PORT = 8080;

    public final Server server;
    public final AtmRestServer rest;

    private JiraHost(Server server, AtmRestServer rest) {
        this.server = server;
        this.rest = rest;
    }

    public static void main(String[] args) throws Exception {
        JiraHost host = start(PORT);
        System.out.println("Stand-in Jira at http://localhost:" + PORT + "/ ; upload page: http://localhost:" + PORT + "/plugins/servlet/submit");
        host.server.join();
    }

    public static JiraHost start(int port) throws Exception {
        System.getProperties().putIfAbsent(APKeys.JIRA_BASEURL, "http://localhost:" + port);
        System.getProperties().putIfAbsent("jira.title", "Jira");
        System.getProperties().putIfAbsent("atm.projects", "WW");
        // the account that the plug-in's pages without a login form use for the REST API
        System.getProperties().putIfAbsent("atm.username", "admin");
        System.getProperties().putIfAbsent("atm.password", "admin");
        ApplicationProperties salProperties = () -> System.getProperty("jira.title");
        OsgiServices.exportOsgiService(salProperties, null, ApplicationProperties.class);
        new ClassPathXmlApplicationContext("META-INF/spring/plugin-context.xml");

        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new SignIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
        AtmRestServer rest = new AtmRestServer(List.of(System.getProperty("atm.projects").split(",")));
        context.addServlet(new ServletHolder(rest), "/rest/*");
        context.addServlet(new ServletHolder(new LoginPage()), "/login.jsp");

        Element plugin;
        try (InputStream in = JiraHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        NodeList servlets = plugin.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            // Only the first url-pattern of each servlet is mapped, where Jira maps every one it
            // lists.
            context.addServlet(servlet.getAttribute("class"), "/plugins/servlet" + text(servlet, "url-pattern"));
        }
        HomePage home = new HomePage();
        NodeList webItems = plugin.getElementsByTagName("web-item");
        for (int i = 0; i < webItems.getLength(); i++) {
            Element item = (Element) webItems.item(i);
            // Only the first condition element is taken and any invert attribute on it is ignored,
            // where Jira honours invert and nested conditions.
            Element condition = (Element) item.getElementsByTagName("condition").item(0);
            home.items.add(new WebItem(text(item, "link"), text(item, "label"), condition == null ? null : condition(condition.getAttribute("class"))));
        }
        context.addServlet(new ServletHolder(home), "/");

        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return new JiraHost(server, rest);
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static AbstractWebCondition condition(String className) throws ReflectiveOperationException {
        return (AbstractWebCondition) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** A web-item of atlassian-plugin.xml; a null condition always passes. */
    record WebItem(String link, String label, AbstractWebCondition condition) {
    }

    /** Stand-in for Jira's sign-in: a request with HTTP Basic credentials is that user's. */
    static class SignIn implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String name = userName((HttpServletRequest) request);
            ApplicationUser user = name == null ? null : () -> name;
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
            try {
                chain.doFilter(request, response);
            } finally {
                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
            }
        }

        @Override
        public void destroy() {
        }

        private static String userName(HttpServletRequest request) {
            String auth = request.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                return null;
            }
            // The password after the colon is never checked, unlike Jira, which verifies it; an
            // empty user name counts as nobody signed in.
            String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            String name = credentials.split(":", 2)[0];
            return name.isEmpty() ? null : name;
        }
    }

    /** Asks for Basic credentials until they come, then goes on to os_destination. */
    static class LoginPage extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Log in with any user name and password");
                return;
            }
            String destination = req.getParameter("os_destination");
            resp.sendRedirect(destination == null || destination.isEmpty() ? "/" : destination);
        }
    }

    /** Lists the web-items whose condition passes for the request. */
    static class HomePage extends HttpServlet {
        private static final long serialVersionUID = 1L;
        final List<WebItem> items = new ArrayList<>();

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (!"/".equals(req.getRequestURI())) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Jira</title></head><body><h1>Jira</h1><ul>");
            for (WebItem item : items) {
                if (item.condition() == null || item.condition().shouldDisplay(new HashMap<>())) {
                    page.append("<li><a href=\"").append(item.link()).append("\">").append(item.label()).append("</a></li>");
                }
            }
            if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
                page.append("<li><a href=\"/login.jsp\">Log in</a></li>");
            }
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().print(page.append("</ul></body></html>"));
        }
    }
}
