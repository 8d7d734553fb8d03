package org.dmfs.vcardadapter;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CardDavClient;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Container;
import org.dmfs.log.Logger;

/**
 * Represents a collection of vcard entities that can be synced.
 */
public final class VCardSource implements SyncEntityContainer {

	private final CardDavClient provider;
	/**
	 * Adapters keyed by their parameter. An adapter without one is keyed by its toString() in
	 * addEntity. A later put under the same key replaces the earlier adapter.
	 */
	private Map entities = new HashMap();

	private boolean dirty = false;

	public VCardSource(CardDavClient provider) {
		super();
		this.provider = provider;
	}

	@Override
	public final String getSyncId() {
		return "org.dmfs.vcardadapter.VCardSource";
	}

	@Override
	public final String getEtag() {
		return null;
	}

	@Override
	public final void setProperty(String key, String value) {
		// nothing
	}

	/**
	 * Collects the non-empty parameters of the listed elements and fetches them all in one
	 * multiget request. Elements with a null or empty parameter are skipped, and no request is
	 * sent when none remain.
	 */
	@Override
	public final void preload(List list) {
		// preload all card using a multiget query

		// first build a list of names to prefetch
		List hrefs = new ArrayList();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Element element = (Element) it.next();
			String parameter = element.getParameter();
			// vcard list is indexed by parameter
			if (!TextUtils.isEmpty(parameter))
				hrefs.add(parameter);
		}

		// use multiget to fetch all cards from the server
		Logger.verbose("org.dmfs.vcardadapter.VCardSource", "preloading " + hrefs.size() + " entities");
		if (hrefs.size() > 0)
			provider.multigetCards(hrefs);
	}

	@Override
	public final boolean commitChanges() {
		boolean success = false;
		Iterator it = entities.values().iterator();
		while (it.hasNext()) {
			// Every adapter is synced even after one succeeds, because |= does not short-circuit.
			// The result is true if any adapter reported success, and false for an empty map.
			success |= ((VCardAdapter) it.next()).commitChanges();
		}
		dirty = false;
		return success;
	}

	@Override
	public final boolean supportsFlags(int entityCount) {
		// Accepts the mask only if it has no bits outside the allowed set: 0x12 in incremental
		// mode, 1 otherwise. For example 0x10 passes in incremental mode, but 0x13 does not, since
		// 0x13 & 0x12 is 0x12.
		return provider.isIncrementalSync() ? (entityCount & 0x12) == entityCount
				: (entityCount & 1) == entityCount;
	}

	@Override
	public final Element addEntity(Element property)
			throws IOException {
		VCardAdapter VCardAdapter = null;
		// Only Container elements get an adapter. Anything else returns null and is not stored.
		if (Container.class.isInstance(property)) {
			VCardAdapter = new VCardAdapter(property, provider);
			String parameter = VCardAdapter.getParameter();
			if (TextUtils.isEmpty(parameter))
				parameter = VCardAdapter.toString();
			entities.put(parameter, VCardAdapter);
		}
		return VCardAdapter;
	}

	@Override
	public final Element findEntity(Element asElement) {
		String parameter = asElement.getParameter();
		VCardAdapter VCardAdapter = (VCardAdapter) entities.get(parameter);
		// An unknown parameter gets a new adapter that is cached, so a second call with the same
		// parameter returns the same instance.
		if (VCardAdapter == null) {
			VCardAdapter = new VCardAdapter(provider, parameter, "",
                    provider.isIncrementalSync() ? 1 : 4);
			entities.put(parameter, VCardAdapter);
		}

		return VCardAdapter;
	}

	@Override
	public final void removeEntity(Element entity) {
		if (entity != null) {
			((VCardAdapter) entity).markDeleted(); // mark for later deletion
			dirty = true;
		}
	}

	/*
	 * return a list of all entities, including the ones reported by the provider
	 */
	@Override
	public final Element[] getEntities() {
		// Changed, then received, then removed URLs are applied in that order. A URL reported in
		// more than one list ends up with the adapter of the last list, and each one replaces any
		// adapter already cached for that URL.
		Iterator it = provider.getChangedUrls();
		while (it.hasNext()) {
			String url = (String)it.next();
			entities.put(url, new VCardAdapter(provider, url, provider.getDisplayName(url), 3));
		}
		it = provider.getReceivedUrls();
		while (it.hasNext()) {
			String url = (String)it.next();
			entities.put(url, new VCardAdapter(provider, url, provider.getDisplayName(url), 5));
		}
		it = provider.getRemovedUrls();
		while (it.hasNext()) {
			String url = (String)it.next();
			entities.put(url, new VCardAdapter(provider, url, provider.getDisplayName(url), 4));
		}
		return (Element[]) entities.values().toArray(new Element[0]);
	}
}
