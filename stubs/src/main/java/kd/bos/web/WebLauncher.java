// Stand-in for the host platform's web container: starts CoreService, then Jetty on the port of
// the system property flydb.http.port, with AuthFilter on every path and /flyweb/<name>.do
// dispatched to FlyWebAction.<name>(request, response).
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import kd.bos.flydb.server.core.CoreService;
import kd.bos.flydb.server.http.action.FlyWebAction;
import kd.bos.flydb.server.http.filter.AuthFilter;

public final class WebLauncher {

    private WebLauncher() {
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("flydb.http.port", 8080)).join();
    }

    /**
     * Starts the server; port 0 takes a free one.
     */
    public static Server start(int port) throws Exception {
        CoreService.start();
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(AuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(ActionServlet.class, "/flyweb/*");
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }

    public static class ActionServlet extends HttpServlet {

        private final FlyWebAction action = new FlyWebAction();

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
            String path = String.valueOf(request.getPathInfo());
            String name = path.endsWith(".do") ? path.substring(1, path.length() - 3) : "";
            try {
                FlyWebAction.class.getMethod(name, HttpServletRequest.class, HttpServletResponse.class)
                        .invoke(action, request, response);
            } catch (NoSuchMethodException e) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new ServletException(e);
            }
        }
    }
}
