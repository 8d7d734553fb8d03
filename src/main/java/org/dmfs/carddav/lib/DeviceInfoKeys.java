package org.dmfs.carddav.lib;

/**
 * These are the array resource IDs that describe what the package supports: URL labels, auth schemes, next steps and the device signatures.
 */
public final class DeviceInfoKeys
{
	public final static int url_labels = R.array.carddav_url_labels;
	public final static int url_patterns = R.array.carddav_url_patterns;
	public final static int authSchemes = R.array.carddav_auth_schemes;
	public final static int authSchemeHandlers = R.array.carddav_auth_scheme_handlers;
	public final static int nextStepClasses = R.array.carddav_next_step_classes;
	public final static int brand = R.array.carddav_signature_brand;
	public final static int manufacturer = R.array.carddav_signature_manufacturer;
	public final static int model = R.array.carddav_signature_model;
	public final static int product = R.array.carddav_signature_product;
}
