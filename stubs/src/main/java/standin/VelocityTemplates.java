/*
 * One engine, set up once, loads templates from the classpath, escapes every inserted reference
 * through EscapeHtmlReference and discards Velocity's log output.
 */
package standin;

import com.atlassian.confluence.plugin.services.VelocityHelperService;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in for the host's VelocityHelperService: renders templates from the classpath with Velocity
 * 1.7, every reference HTML-escaped, as Confluence does.
 */
final class VelocityTemplates implements VelocityHelperService {
    private final VelocityEngine engine = new VelocityEngine();

    VelocityTemplates() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.EVENTHANDLER_REFERENCEINSERTION, EscapeHtmlReference.class.getName());
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        engine.init();
    }

    @Override
    public String getRenderedTemplate(String templatePath, Map<String, Object> contextMap) {
        final StringWriter out = new StringWriter();
        engine.mergeTemplate(templatePath, "UTF-8", new VelocityContext(contextMap), out);
        return out.toString();
    }
}
