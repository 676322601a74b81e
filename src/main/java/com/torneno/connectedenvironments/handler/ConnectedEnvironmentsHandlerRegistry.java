/*
 * Maps base paths to connected environment handlers and resolves lookups. The constructor first
 * registers a FeatureRegistryHandler under "handlers", which keeps a reference back to this
 * registry. It then adds each supplied handler, rejecting duplicate base paths and, apart from
 * three legacy keys, paths with characters other than letters, digits, '_' and '-'. findHandler
 * falls back to shared error handlers for unknown paths (404) and disabled handlers (403). The
 * listing methods report enabled paths, the second also as path/capability strings for
 * FeatureRegistryHandler to publish.
 */
package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

public class ConnectedEnvironmentsHandlerRegistry {

	/**
	 * Filled only by the constructor; every other method only reads it.
	 */
	private Map<String, ConnectedEnvironmentsHandler> handlerMap = new HashMap<>();
	public static final ConnectedEnvironmentsHandler DEFAULT_HANDLER = new DefaultErrorHandler(HttpServletResponse.SC_NOT_FOUND);
	public static final ConnectedEnvironmentsHandler DISABLED_HANDLER = new DefaultErrorHandler(HttpServletResponse.SC_FORBIDDEN);
	public static final ConnectedEnvironmentsHandler UNAUTHORIZED_HANDLER = new DefaultErrorHandler(HttpServletResponse.SC_UNAUTHORIZED);
	public static final String CAPABILITIES_SEP = "/";
	/**
	 * Matched by exact string, so only these three paths skip the character check.
	 */
	private static final List<String> legacyHandlers = Arrays.asList("dod:getProcessModelFromCE",
																	 "dod:callSystemRule",
																	 "dod:inspect");

	public ConnectedEnvironmentsHandlerRegistry(List<ConnectedEnvironmentsHandler> handlers, ConnectedEnvironmentsService connectedEnvironmentsService)
		throws DuplicateNameException {
		FeatureRegistryHandler featureRegistryHandler = new FeatureRegistryHandler(this, connectedEnvironmentsService);
		// Registered before the supplied handlers, so a supplied handler with the base path
		// "handlers" fails the duplicate check and construction throws.
		handlerMap.put(featureRegistryHandler.getBasePath(), featureRegistryHandler);
		for (ConnectedEnvironmentsHandler handler: handlers) {
			String basePath = handler.getBasePath();
			// Handlers before the duplicate are already in the map, but the exception aborts
			// construction, so no registry is ever handed out in that state.
			if(handlerMap.containsKey(basePath)) throw new DuplicateNameException("Duplicate Connected Environment handler found: " + basePath);
			//Legacy keys contain a ':' character and skip the character check.
			if (!legacyHandlers.contains(basePath)) {
				// For example, "public-key" and "my_op2" pass, while "a/b" fails on '/'.
				// Character.isLetterOrDigit also accepts non-ASCII letters and digits.
				for (int i = 0; i < basePath.length(); i++) {
					if (isIllegalCharacter(basePath, i)) {
						throw new IllegalArgumentException("Connected Environment handler contains an illegal character: " + basePath);
					}
				}
			}
			handlerMap.put(basePath, handler);
		}
	}

	private boolean isIllegalCharacter(String basePath, int i) {
		return !Character.isLetterOrDigit(basePath.charAt(i)) &&
				'_' != basePath.charAt(i) &&
				'-' != basePath.charAt(i);
	}

	public ConnectedEnvironmentsHandler findHandler(String basePath) {
		// An unknown path such as "foo" gets DEFAULT_HANDLER, which is enabled and sends 404. A
		// registered handler whose isEnabled is false, such as "disabled", is swapped for
		// DISABLED_HANDLER, which sends 403.
		ConnectedEnvironmentsHandler handler = handlerMap.getOrDefault(basePath, DEFAULT_HANDLER);
		return handler.isEnabled() ? handler : DISABLED_HANDLER;
	}

	public Set<String> getEnabledHandlers() {
		return handlerMap.keySet()
			.stream()
			.filter(handlerPath -> handlerMap.get(handlerPath).isEnabled())
			.collect(Collectors.toSet());
	}

	/**
	 * For the request handler this yields "request", "request/approve" and "request/deny". The
	 * result is a Set, so no order is kept, and disabled handlers contribute nothing.
	 */
	public Set<String> getEnabledHandlersAndCapabilities() {
		// Each enabled handler path, plus its capabilities prefixed by that path.
		return handlerMap.keySet()
			.stream()
			.filter(handlerPath -> handlerMap.get(handlerPath).isEnabled())
			.flatMap(handlerPath -> getCapabilities(handlerPath))
			.collect(Collectors.toSet());
	}

	private Stream<String> getCapabilities(String handlerPath) {
		Stream<String> handlerPathStream = Stream.of(handlerPath);
		// A capability equal to the path is dropped because the path itself is already emitted
		// first, so "handlers" with capability "handlers" appears once, without a suffix.
		Stream<String> capabilitiesStream = Arrays.stream(handlerMap.get(handlerPath).getCapabilities())
			.filter(cap -> !cap.equals(handlerPath))
			.map(cap -> handlerPath + CAPABILITIES_SEP + cap);
		return Stream.concat(handlerPathStream, capabilitiesStream);
	}
}
