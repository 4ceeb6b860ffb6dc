/*
 * Spring component wrapping the static MacroUtils call, so the default Velocity context is
 * available as an injectable bean.
 */
package com.ralnero.confluence.plugin.drive.velocity;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DefaultVelocityContextFactory {

	public Map<String, Object> getDefaultVelocityContext() {
		return MacroUtils.defaultVelocityContext();
	}
}
