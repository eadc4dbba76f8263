/*
 * Constructed with the name JSSEProvider, version 1.0 and an info string; the class only extends
 * Provider.
 */
package qualerex.emailpro.com.service;

import java.security.Provider;

/**
 * Security provider that MailSender adds once, before any mail session is made. It names no
 * services of its own, so TLS still comes from the platform's providers, which stay ahead of it.
 */
final class JSSEProvider extends Provider
{
	JSSEProvider()
	{
		super("JSSEProvider", 1.0, "JSSE provider for mail sessions");
	}
}
