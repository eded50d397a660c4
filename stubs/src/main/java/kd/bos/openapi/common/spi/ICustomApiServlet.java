// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A custom open API served as a servlet: the host's web container hands it each request. */
public interface ICustomApiServlet {
    String getInputParameter();

    String getOutputParameter();

    void doAction(HttpServletRequest request, HttpServletResponse response);
}
