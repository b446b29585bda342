/*
 * Subclasses the t-io client's connection completion handler without changing anything.
 */
package com.ixtezo;

import org.tio.client.ConnectionCompletionHandler;

/**
 * Empty body, so all behavior comes from the parent class.
 */
public class SkConnectionCompletionHandler
		extends ConnectionCompletionHandler {
}
