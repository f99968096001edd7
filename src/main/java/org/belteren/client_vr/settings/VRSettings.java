/*
 * Holds one shared SLF4J logger; the private constructor prevents instances.
 */
package org.belteren.client_vr.settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VRSettings {
    public static final Logger LOGGER = LoggerFactory.getLogger("DigammaXR");

    private VRSettings() {
    }
}
