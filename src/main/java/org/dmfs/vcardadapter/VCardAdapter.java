/*
 * Adapts one vCard resource on a CardDAV server to the sync framework's Container and
 * SyncEntityContainer interfaces, turning each vCard property into a VCardEntity and writing those
 * entities back. On the server side, getEntities fetches the card lazily through CardDavClient,
 * normalizes it (UID, group kind, company hint, split categories), builds entities through a
 * static name-to-class registry and attaches X-ABLABEL labels by property group. On the local
 * side, addChild marks the current entities dirty and converts each child of a local container
 * through a second registry keyed by source value class. commitChanges then has every entity write
 * itself into the card and deletes, uploads or updates the resource, tracking progress in the
 * state value that getCount exposes. Both registries are static, shared by all instances and
 * filled once SyncAppState reports that it is initialized.
 */
package org.dmfs.vcardadapter;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.carddav.SyncAppState;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.AdrEntity;
import org.dmfs.g.property.values.Container;
import org.dmfs.g.property.values.Encoded;
import org.dmfs.g.property.values.Pair;
import org.dmfs.g.property.values.Phoned;
import org.dmfs.g.property.values.Person;
import org.dmfs.g.property.values.Positioned;
import org.dmfs.g.property.values.Stamped;
import org.dmfs.g.property.values.Ordered;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;
import org.dmfs.vcardadapter.entity.AnniversaryEntity;
import org.dmfs.vcardadapter.entity.BirthdayEntity;
import org.dmfs.vcardadapter.entity.ContactPhotoEntity;
import org.dmfs.vcardadapter.entity.DisplayNameEntity;
import org.dmfs.vcardadapter.entity.EmailEntity;
import org.dmfs.vcardadapter.entity.GroupEntity;
import org.dmfs.vcardadapter.entity.PhoneEntity;
import org.dmfs.vcardadapter.entity.PhoneticMiddleNameEntity;
import org.dmfs.vcardadapter.entity.PostalAddressEntity;
import org.dmfs.vcardadapter.entity.RelatedNameEntity;
import org.dmfs.vcardadapter.entity.RoleEntity;
import org.dmfs.vcardadapter.entity.TitleEntity;
import org.dmfs.vcardadapter.entity.UrlEntity;
import org.dmfs.vcardadapter.entity.VCardEntity;
import org.dmfs.vcardadapter.entity.VCardIMEntity;
import org.dmfs.vcardadapter.entity.VCardMemberEntity;
import org.dmfs.vcardadapter.entity.VCardNicknameEntity;
import org.dmfs.vcardadapter.entity.VCardNoteEntity;
import org.dmfs.vcardadapter.entity.VCardOrganizationEntity;
import org.dmfs.vcardadapter.entity.VCardPhoneticFirstNameEntity;
import org.dmfs.vcardadapter.entity.VCardPhoneticLastNameEntity;
import org.dmfs.vcardadapter.entity.VCardStructuredNameEntity;

/**
 * getParameter and getSyncId both return href, and getName and getEtag both return etag, so the
 * server path identifies a card and the etag identifies its revision.
 */
public final class VCardAdapter implements Container, SyncEntityContainer
{
    /**
     * Maps each source value class to the VCardEntity class that wraps it, for addEntity.
     */
    private static final Map syncClassToPropertyClass = new HashMap();


    /**
     * Maps a vCard property name such as "TEL" to the set of VCardEntity classes that can wrap it;
     * createProperty uses the first class in the set it can construct. Being a set, a repeated
     * registration adds nothing, and each name registered here gets exactly one class.
     */
    private final static Map propertyClassesByName = new HashMap();


    /**
     * Becomes true only after registerPropertyClasses ran while SyncAppState.initialized was true;
     * until then each constructor tries the registration again. It is static, so one successful
     * run serves every instance.
     */
    private static boolean initialized = false;

    /**
     * Runs once at class load; if SyncAppState is not initialized yet, the registries stay empty
     * here and the constructors fill them later.
     */
    static
    {
        registerPropertyClasses();
        // VCard.register is called on every class load, independent of the SyncAppState check
        // above.
        VCard.register();
    }

    /**
     * The card's UID, read from the fetched card in getEntities or taken from the local
     * container's title in addChild. A new card is uploaded under uid + ".vcf", so an upload needs
     * it set.
     */
    private String uid;

    /**
     * Returned by getCount and compared in sync and getEntities: 6 is set by the element constructor
     * and stops getEntities from fetching, 4 is set after a delete and stops further sync, 1 is set
     * after a successful upload.
     */
    private int state = 5;

    /**
     * Every tracked entity, whether created from the fetched card or from local children; created
     * on first use by getProperties and discarded by isValid once all entities are valid.
     */
    private Set properties;

    /**
     * Groups IM entities by their getParameter value so removeEntity can mark every entity sharing
     * that value dirty; HashMap allows a null key, so entities with no parameter share one set.
     */
    private Map propertiesByKey;

    private final CardDavClient davResource;

    /**
     * The local container last passed to addChild; after a commit that changed something it
     * receives the new etag under the href key.
     */
    private Container source = null;

    /**
     * Parsed server card; null until getEntities fetches it or commitChanges creates an empty one,
     * and reset to null by isValid so the next getEntities fetches again.
     */
    private VCard card = null;

    /**
     * Server path of the card. Empty together with state 6 means the card is new and commitChanges
     * uploads it; isCompatible compares it to decide whether two containers are the same card.
     */
    private String href = null;

    /**
     * Revision tag sent as the precondition for updateCard and replaced by the value the server
     * returns after each upload or update.
     */
    private String etag = null;

    /**
     * When true, commitChanges neither writes entities nor contacts the server and returns false.
     */
    private boolean isGroup = false;

    /**
     * Set to a fixed tag for a group card fetched from the server, or copied from the local
     * container's subtitle in addChild.
     */
    private String kind = null;

    /**
     * Set by markDeleted; commitChanges deletes the resource once and then clears it.
     */
    private boolean deleted = false;

    /**
     * Set whenever entities are added or removed or the card is marked deleted, and cleared at the
     * end of each commitChanges for a non-group card.
     */
    private boolean changed = false;

    /**
     * Maps an upper-cased property group to the entity built from a property in that group, the
     * last one built winning.
     */
    private Map labelledProperties;
    /**
     * Maps the same kind of key to that group's X-ABLABEL property. For item1.TEL and
     * item1.X-ABLABEL both keys are ITEM1, so getEntities hands that label to the phone entity.
     */
    private Map labelEntities;

    /**
     * Wraps a card that exists on the server at uri; it is fetched lazily by getEntities.
     */
    public VCardAdapter(CardDavClient resource, String uri, String etag, int state)
    {
        // Registration is retried here because the static initializer may have run before
        // SyncAppState was initialized.
        if (!initialized)
        {
            registerPropertyClasses();
        }
        this.href = uri;
        this.etag = etag;
        this.davResource = resource;
        // The caller supplies the state; any value other than 6 together with a non-empty uri lets
        // getEntities fetch the card on first access.
        this.state = state;
    }

    /**
     * Wraps a local entity that has no fetched card: state 6 keeps getEntities from fetching, so
     * addChild only converts the children of pChild. When the container's parameter is empty, sync
     * uploads the card as a new resource.
     */
    public VCardAdapter(Element pChild, CardDavClient pDavResource) throws IOException
    {
        // Only a Container is accepted, since the href, uid, group flag and kind are all read
        // through Container methods.
        if (!Container.class.isInstance(pChild))
        {
            throw new IOException("incompatible syncClass");
        }

        if (!initialized)
        {
            registerPropertyClasses();
        }
        // An empty parameter marks the card as new, so commitChanges will upload it under a URL
        // built from the uid.
        href = ((Container) pChild).getParameter();
        davResource = pDavResource;
        // State must be 6 before addChild runs: addChild calls getEntities, which would otherwise
        // try to fetch href from the server.
        state = 6;
        this.addChild(pChild);

    }

    /**
     * Turns one parsed vCard property into a tracked entity, or returns null when no class is
     * registered for its name or none could be constructed. X-ABLABEL properties with a group are
     * remembered for the label pass in getEntities.
     */
    private Element createProperty(PropertyWrapper pProperty)
    {
        String name = pProperty.getName();
        // X-ABLABEL has no registered class, so such a property ends at the final return null;
        // before that it is kept by group, and an ungrouped label is dropped.
        if (pProperty instanceof TextEntity && android.text.TextUtils.equals(name, "X-ABLABEL"))
        {
            String group = pProperty.getGroup();
            TextEntity entity = (TextEntity) pProperty;
            if (!TextUtils.isEmpty(group))
            {
                if (this.labelEntities == null)
                {
                    this.labelEntities = new HashMap();
                }
                // Upper-casing lets label groups match entity groups regardless of case; a second
                // label in the same group replaces the first.
                this.labelEntities.put(group.toUpperCase(), entity);

            }
        }

        // look up target property class
        Set clazzes = (Set) (propertyClassesByName.get(name));
        if (clazzes != null)
        {
            // The first class whose construction succeeds wins; a failing class is printed and the
            // next one tried.
            Iterator iterator = clazzes.iterator();
            while (iterator.hasNext())
            {
                Class clazz = (Class) iterator.next();
                try
                {
                    // Each registered entity class needs a public constructor taking a
                    // PropertyWrapper; without it NoSuchMethodException is printed and no entity
                    // is made.
                    Constructor ctor = clazz.getConstructor(new Class[] { PropertyWrapper.class });
                    VCardEntity entity = (VCardEntity) ctor.newInstance(new Object[] { pProperty });
                    getProperties().add(entity);
                    // Only IM entities are indexed by key, so the key-wide marking in
                    // removeEntity applies to them alone.
                    if (entity instanceof VCardIMEntity)
                    {
                        this.indexProperty((VCardIMEntity) entity);
                    }

                    // Any grouped entity is recorded, not only labelled ones, so a later entity of
                    // the same group replaces an earlier one in labelledProperties.
                    String group = pProperty.getGroup();
                    if (!TextUtils.isEmpty(group))
                    {
                        if (this.labelledProperties == null)
                        {
                            this.labelledProperties = new HashMap();
                        }
                        this.labelledProperties.put(group.toUpperCase(), entity);

                    }

                    return entity;
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }
                catch (InstantiationException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }

        // Reached when no class is registered for the name or every construction failed; the
        // property stays in the card but gets no entity.
        return null;
    }

    /**
     * Fills both registries: pFragment to pClass for addEntity and pName to pClass for
     * createProperty. Registering the same triple again leaves both maps unchanged, so a repeated
     * registerPropertyClasses run adds nothing.
     */
    private static void register(Class pClass, Class pFragment, String pName)
    {
        syncClassToPropertyClass.put(pFragment, pClass);

        Set clazzes = (Set) (propertyClassesByName.get(pName));
        if (clazzes == null)
        {
            clazzes = new HashSet();
            propertyClassesByName.put(pName, clazzes);
        }

        clazzes.add(pClass);
    }
    
    /**
     * Adds the entity to the set stored under its parameter, creating the map and the set on first
     * use; the same entity added twice is kept once.
     */
    private void indexProperty(VCardEntity property)
    {
        if (this.propertiesByKey == null)
        {
            this.propertiesByKey = new HashMap();
        }
        String key = property.getParameter();
        Set entities = (Set) this.propertiesByKey.get(key);
        if (entities == null)
        {
            entities = new HashSet();
            this.propertiesByKey.put(key, entities);
        }
        entities.add(property);
    }
    
    /**
     * Completes a card before it is sent: PRODID and REV are replaced, several CATEGORIES are
     * merged, and FN and N are made present. All steps share one try block, so a property error is
     * printed and every later step is skipped for that call.
     */
    private static void addRequiredFields(VCard card)
    {
        try
        {
            // add prodid
            card.replaceProperty(VCard.newEntity("", "PRODID", "-//vendor.example//mimedir.vcard//EN"));

            // add rev
            Time time = new Time("UTC");
            // REV is the current UTC time formatted by format2445, so every upload or update
            // carries a new value.
            time.setToNow();
            card.replaceProperty(VCard.newEntity("", "REV", time.format2445()));

            // merge categories
            Collection categories = card.getPropertiesNamed("CATEGORIES");
            // With two or more CATEGORIES properties, one entity built from the whole collection
            // is passed to replaceProperty; a single one is left as is.
            if (categories != null && categories.size() > 1)
            {
                card.replaceProperty(VCard.newEntity("", "CATEGORIES", categories));
            }

            TextEntity dspl = (TextEntity) card.getFirstPropertyNamed("FN");
            // A missing or empty FN is derived from the first non-empty N, else from ORG, else set
            // to an empty string.
            if (dspl == null || TextUtils.isEmpty(dspl.getText()))
            {
                Logger.warn("org.dmfs.vcardadapter.VCardAdapter", "adding FN");
                String display = null;
                List names = card.getPropertiesNamed("N");
                if (names != null)
                {
                    for (Iterator iterator = names.iterator(); iterator.hasNext();)
                    {
                        PropertyWrapper n = (PropertyWrapper) iterator.next();
                        if (!((StructuredTextEntity) n).isEmpty())
                        {
                            // N components are joined in the order prefix, given, additional,
                            // family, suffix (indices 3, 1, 2, 0, 4 of the vCard N structure). For
                            // N:Doe;John;Q;Dr.;Jr. this gives Dr. John Q Doe Jr.
                            display = CodecUtils.joinIndices(((StructuredTextEntity) n).getValues(), " ", 3, 1, 2, 0, 4);
                            break;
                        }
                    }
                }
                List list = card.getPropertiesNamed("ORG");

                if (TextUtils.isEmpty(display) && list != null)
                {
                    for (Iterator iterator = list.iterator(); iterator.hasNext();)
                    {
                        PropertyWrapper org = (PropertyWrapper) iterator.next();
                        // The loop has no break, so display ends as the first component of the
                        // last ORG property.
                        display = ((StructuredTextEntity) org).getValue(0);
                    }

                    // The COMPANY hint is added only when the organization supplied the display
                    // name.
                    if (!TextUtils.isEmpty(display))
                    {
                        card.replaceProperty(VCard.newEntity("", "X-ABSHOWAS", "COMPANY"));
                    }
                }

                // and build entity
                card.replaceProperty(VCard.newEntity("", "FN", display == null ? "" : display));
            }

            // An empty N is added if none exists; otherwise a non-empty N removes any X-ABSHOWAS,
            // so the card is no longer shown as a company.
            if (card.getPropertiesNamed("N").size() == 0)
            {
                Logger.warn("org.dmfs.vcardadapter.VCardAdapter", "adding N");
                // add an empty N property
                card.addProperty(VCard.newEntity("", "N", new String[] { "" }));
            }
            else
            {
                // if there is a non-empty name, remove the x-abshowas property
                for (Iterator iterator = card.getPropertiesNamed("N").iterator(); iterator.hasNext();)
                {
                    PropertyWrapper n = (PropertyWrapper) iterator.next();
                    if (!((StructuredTextEntity) n).isEmpty())
                    {
                        card.removePropertiesNamed("X-ABSHOWAS");
                        break;
                    }
                }
            }
        }
        catch (MissingValueException e)
        {
            e.printStackTrace();
        }
        catch (DecodeException e)
        {
            e.printStackTrace();
        }
        catch (PropertyException e)
        {
            e.printStackTrace();
        }
    }

    private Set getProperties()
    {
        // Created lazily and recreated after isValid sets it to null.
        if (properties == null)
        {
            properties = new HashSet();
        }

        return properties;
    }

    /**
     * Registers only when SyncAppState.initialized is true and reads the SyncAdapter and
     * SyncAppState flags at that moment; once initialized is set, later flag changes do not alter
     * the registries.
     */
    private static void registerPropertyClasses()
    {
        if (SyncAppState.initialized)
        {

            register(PostalAddressEntity.class, AdrEntity.class, "ADR");
            
            // BDAY is registered only when SyncAdapter.syncPhotos is true; otherwise BDAY
            // properties get no entity.
            if (SyncAdapter.syncPhotos)
            {
                register(BirthdayEntity.class, org.dmfs.g.property.values.Modified.class, "BDAY");
                
            }
            register(EmailEntity.class, org.dmfs.g.property.values.Versioned.class, "EMAIL");
            register(DisplayNameEntity.class, org.dmfs.g.property.values.Labelled.class, "FN");
            register(VCardStructuredNameEntity.class, Person.class, "N");
            
            // PHOTO is registered only when SyncAdapter.syncEnabled is true.
            if (SyncAdapter.syncEnabled)
            {
                register(ContactPhotoEntity.class, Encoded.class, "PHOTO");
            }
            
            // Both phone property names map to PhoneEntity with the same source class, so
            // addEntity has a single mapping for Positioned values.
            register(PhoneEntity.class, Positioned.class, "TEL");
            register(PhoneEntity.class, Positioned.class, "X-MS-TEL");

            // Both member property names map to VCardMemberEntity; the second registration only
            // adds the name.
            register(VCardMemberEntity.class, org.dmfs.g.property.values.Named.class, "MEMBER");
            register(VCardMemberEntity.class, org.dmfs.g.property.values.Named.class, "X-ADDRESSBOOKSERVER-MEMBER");

            // Everything from here to the end of the block depends on SyncAppState.syncEnabled.
            if (SyncAppState.syncEnabled)
            {
                register(AnniversaryEntity.class, org.dmfs.g.property.values.Created.class, "X-ANNIVERSARY");
                register(VCardNoteEntity.class, org.dmfs.g.property.values.Coded.class, "NOTE");
                register(VCardOrganizationEntity.class, Pair.class, "ORG");
                register(RoleEntity.class, org.dmfs.g.property.values.Mailed.class, "ROLE");
                register(TitleEntity.class, Stamped.class, "TITLE");
                register(UrlEntity.class, Ordered.class, "URL");
                register(VCardNicknameEntity.class, org.dmfs.g.property.values.Titled.class, "NICKNAME");
                register(GroupEntity.class, org.dmfs.g.property.values.Described.class, "CATEGORIES");

                // IM Fields
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "IMPP");
                // Every IM property name maps to VCardIMEntity, which makes these the entities
                // that createProperty and addEntity index by key.
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-AIM");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-GADUGADU");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-GROUPWISE");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-ICQ");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-JABBER");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-MSN");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-SKYPE");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-SKYPE-USERNAME");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-TWITTER");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-QQ");
                register(VCardIMEntity.class, org.dmfs.g.property.values.Indexed.class, "X-YAHOO");
                
                // phonetic names
                register(VCardPhoneticFirstNameEntity.class, org.dmfs.g.property.values.Urled.class, "X-PHONETIC-FIRST-NAME");
                register(PhoneticMiddleNameEntity.class, Phoned.class, "X-PHONETIC-MIDDLE-NAME");
                register(VCardPhoneticLastNameEntity.class, org.dmfs.g.property.values.Addressed.class, "X-PHONETIC-LAST-NAME");

                register(RelatedNameEntity.class, org.dmfs.g.property.values.Referenced.class, "X-ABRELATEDNAMES");
            }

            // Only set inside the branch, so an early call leaves registration pending for the
            // next constructor.
            initialized = true;
        }
    }

    /**
     * Returns the etag, like getEtag; matches compares it with another container's name.
     */
    @Override
    public String getName()
    {
        return etag;
    }

    @Override
    public String getEtag()
    {
        return etag;
    }

    @Override
    public void setProperty(String key, String value)
    {
        // ignored
    }

    @Override
    public void preload(List toAdd)
    {
        // ignored
    }

    /**
     * Merges a local container into this card: existing entities are marked dirty, each child is
     * converted by addEntity, and uid, group flag and kind are taken from the container.
     */
    @Override
    public void addChild(Element pEntity)
    {
        try
        {
            if (!Container.class.isInstance(pEntity))
            {
                throw new Exception("incompatible entity");
            }

            // load vCard to mark the already existing entries dirty
            Element[] old = this.getEntities();
            // getEntities has to run before the new children are created; it returns every tracked
            // entity, so reversing the order would also mark the entities built from pEntity.
            for (int i = 0, count = old.length; i < count; ++i)
            {
                ((VCardEntity)old[i]).markDirty();
            }

            // update entities
            Element[] children = ((Container) pEntity).getChildren();
            // A child with no registered mapping makes addEntity return null and is left out.
            for (int i = 0, count = children.length; i < count; ++i)
            {
                this.addEntity(children[i]);
            }

            // These fields are copied only after getEntities and all conversions completed, since
            // an exception skips them.
            this.source = (Container) pEntity;
            this.changed = true;
            this.uid = ((Container) pEntity).getTitle();
            this.isGroup = ((Container) pEntity).isEditable();
            this.kind = ((Container) pEntity).getSubtitle();
        }
        catch (Exception e)
        {
            // Checked exceptions from getEntities pass through unchanged, though addChild declares
            // none.
            throw sneakyThrow(e);
        }

    }

    @Override
    public boolean hasFlag(int pFlag)
    {
        // True when pFlag has no bits outside bit 0: hasFlag(1) and hasFlag(0) are true,
        // hasFlag(2) and hasFlag(3) are false.
        return (pFlag & 1) == pFlag;
    }

    /**
     * Only records the deletion; the server resource is removed by the next commitChanges.
     */
    public void markDeleted()
    {
        this.deleted = true;
        this.changed = true;
    }

    @Override
    public boolean supportsFlags(int pMask)
    {
        // True when pMask uses only bits 0 and 2: masks 0, 1, 4 and 5 pass, 2 and 7 do not.
        return (pMask & 5) == pMask;
    }

    @Override
    public boolean matches(Element pChild)
    {
        // Needs the other container in state 1, the same href and an etag equal to its name. The
        // cast runs only after isCompatible confirmed a Container, because && stops at the first
        // false operand.
        return pChild.getCount() == 1 && this.isCompatible(pChild) && TextUtils.equals(this.etag, ((Container) pChild).getName());
    }

    /**
     * Sends pending changes to the server and returns whether anything changed; any exception is
     * rethrown unwrapped.
     */
    @Override
    public boolean commitChanges()
    {
        boolean modified = false;
        try
        {
            if (!this.isGroup)
            {
                // A pending deletion counts as a change even when the card is already in state 4
                // and nothing is sent.
                modified |= this.deleted;
                // The delete runs once; state 4 afterwards skips both deleting and writing on
                // later calls.
                if (this.deleted && this.state != 4)
                {
                    this.davResource.deleteResource(this.href);
                    this.deleted = false;
                    this.changed = false;
                    this.state = 4;
                    modified = true;
                }
                else if (this.state != 4)
                {
                    // A card never fetched, such as a new local card or one cleared by isValid,
                    // starts empty before the entities write into it.
                    if (this.card == null)
                    {
                        this.card = new VCard(Integer.valueOf((SyncAdapter.syncOther ? 128 : 0) | 0x1d));
                    }

                    // sync properties
                    Iterator it = this.getProperties().iterator();
                    // Uses |= so every entity writes itself even after another has reported a
                    // change.
                    while (it.hasNext())
                    {
                        VCardEntity entity = (VCardEntity) it.next();
                        modified |= entity.writeToCard(this.card);
                    }

                    // check if we need to upload the card
                    if (this.state == 6 && TextUtils.isEmpty(this.href))
                    {
                        // add required fields (rev, prodid,...)
                        addRequiredFields(this.card);
                        // This path runs for a new card, state 6 without href. The href is built
                        // from the uid, so uid abc resolves abc.vcf through the client, and UID is
                        // set to the same uid.
                        this.href = this.davResource.resolveUrl(this.uid + ".vcf");
                        this.card.replaceProperty(VCard.newEntity("", "UID", this.uid));
                        // At most three attempts: retry is 2, 1 and 0 during them. Network and SSL
                        // errors are swallowed until the third attempt, where they are rethrown; a
                        // null or empty etag counts as a failed attempt.
                        int retry = 3;
                        boolean ok = false;
                        do
                        {
                            --retry;
                            try
                            {
                                this.etag = this.davResource.uploadNewCard(this.href, this.card);
                                Logger.verbose("org.dmfs.vcardadapter.VCardAdapter", "new etag:" + this.etag);
                                ok = this.etag != null && this.etag.length() > 0;
                            }
                            catch (ConnectTimeoutException e)
                            {
                                if (retry <= 0)
                                {
                                    throw e;
                                }
                            }
                            catch (UnknownHostException e)
                            {
                                if (retry <= 0)
                                {
                                    throw e;
                                }

                            }
                            catch (SocketTimeoutException e)
                            {
                                if (retry <= 0)
                                {
                                    throw e;
                                }
                            }
                            catch (SocketException e)
                            {
                                if (retry <= 0)
                                {
                                    throw e;
                                }
                            }
                            catch (SSLProtocolException e)
                            {
                                // SSLProtocolException is caught before its superclass
                                // SSLException, as Java rejects a subclass catch placed after its
                                // superclass.
                                if (retry <= 0)
                                {
                                    throw e;
                                }
                            }
                            catch (SSLException e)
                            {
                                if (retry <= 0)
                                {
                                    throw e;
                                }
                            }
                            catch (DavSyntaxException e)
                            {
                                // A DavSyntaxException ends the loop at once, wrapped, with no
                                // further attempts.
                                throw (Exception) new Exception("something went terribly wrong!").initCause(e);
                            }
                            catch (Exception e)
                            {
                                Logger.verbose("org.dmfs.vcardadapter.VCardAdapter", e.toString());
                                if (retry <= 0)
                                {
                                    // Other exceptions are logged and wrapped only after the last
                                    // attempt.
                                    throw (Exception) new Exception("could not upload new resource").initCause(e);
                                }
                            }
                        }
                        while (retry > 0 && !ok);
                        if (!ok)
                        {
                            // Reached when all three attempts returned without throwing but gave
                            // no etag.
                            throw new Exception("could not upload new resource");
                        }
                        // After an upload, state is 1 and modified is true even if no entity
                        // reported a change, so the source, if set, receives the new etag.
                        this.state = 1;
                        modified = true;
                    }
                    else if (modified)
                    {
                        // we're just trying to save changes
                        addRequiredFields(this.card);
                        // Reached for a card that is not new only when some entity reported a
                        // change; the stored etag is sent as the precondition and replaced by the
                        // one the server returns.
                        this.etag = this.davResource.updateCard(this.href, this.etag, this.card);
                        this.state = 1;
                    }

                    // The source gets the new etag under this card's href, which getParameter
                    // returns.
                    if (modified && this.source != null)
                    {
                        ((SyncEntityContainer) this.source).setProperty(this.getParameter(), this.etag);
                    }
                }
                // Cleared for every non-group card, including after a delete.
                this.changed = false;
            }
        }
        catch (Exception e)
        {
            throw sneakyThrow(e);
        }
        return modified;
    }

    @Override
    public boolean isCompatible(Element pEntity)
    {
        // TextUtils.equals treats two nulls as equal, so two containers without a path are
        // compatible.
        return Container.class.isInstance(pEntity) && TextUtils.equals(this.href, pEntity.getParameter());
    }

    @Override
    public String getGroup()
    {
        return null;
    }

    /**
     * Converts a local value into the matching VCardEntity through syncClassToPropertyClass and
     * tracks it. HashMap order is unspecified, so if pProperty is an instance of more than one
     * registered source class, which mapping applies is not fixed.
     */
    @Override
    public Element addEntity(Element pProperty)
    {
        // look up target property class
        Iterator it = syncClassToPropertyClass.keySet().iterator();
        while (it.hasNext())
        {
            Class sourceClass = (Class) it.next();
            try
            {
                if (sourceClass.isInstance(pProperty))
                {
                    // The entity class needs a public constructor taking an Element; a failure is
                    // printed and the next source class is tried.
                    Constructor ctro = ((Class) syncClassToPropertyClass.get(sourceClass)).getConstructor(new Class[] { Element.class });
                    VCardEntity entity = (VCardEntity) ctro.newInstance(new Object[] { pProperty });
                    getProperties().add(entity);
                    if (entity instanceof VCardIMEntity)
                    {
                        this.indexProperty((VCardIMEntity) entity);
                    }
                    this.changed = true;
                    return entity;
                }
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Null when no registered source class fits or every construction failed.
        return null;
    }

    @Override
    public String getParameter()
    {
        return this.href;
    }

    @Override
    public Element findEntity(Element pTarget)
    {
        // Linear scan in set order; the first entity whose isCompatible accepts pTarget is
        // returned, null if none.
        Iterator it = this.getProperties().iterator();
        Element match;
        while (it.hasNext())
        {
            match = (Element) it.next();
            if (match.isCompatible(pTarget))
            {
                return match;
            }
        }
        return null;
    }

    @Override
    public int getCount()
    {
        // Returns the state field rather than a number of entities.
        return this.state;
    }

    @Override
    public void removeEntity(Element pProperty)
    {
        // Untracked entities are ignored. A tracked one is marked dirty rather than removed from
        // the set, so commitChanges still visits it.
        if (this.getProperties().contains(pProperty))
        {
            ((VCardEntity) pProperty).markDirty();
            this.changed = true;
            // For IM entities, every entity sharing the removed entity's parameter is marked dirty
            // as well.
            if (this.propertiesByKey != null)
            {
                String key = pProperty.getParameter();
                Set entities = (Set) this.propertiesByKey.get(key);
                if (entities != null)
                {
                    for (Iterator iterator = entities.iterator(); iterator.hasNext();)
                    {
                        VCardEntity entity = (VCardEntity) iterator.next();
                        entity.markDirty();
                    }
                }
            }
        }
    }

    @Override
    public boolean isValid()
    {
        // Every property is checked without stopping at the first invalid one. When all are valid
        // the card and entity set are dropped, so a later getEntities fetches the card again.
        boolean valid = true;
        Iterator it = this.getProperties().iterator();
        while (it.hasNext())
        {
            valid &= ((Element) it.next()).isValid();
        }

        // clean up
        if (valid)
        {
            this.card = null;
            if (this.properties != null)
            {
                this.getProperties().clear();
                this.properties = null;
            }
        }
        return valid;
    }

    @Override
    public Element[] getEntities() throws DataException, DecodeException, PropertyException, MissingValueException
    {
        // Fetches only when no card is held, the card is not a local one in state 6 and there is a
        // path; otherwise the current entity set is returned as is, so repeated calls do not
        // duplicate entities.
        if (this.card == null && this.state != 6 && !TextUtils.isEmpty(this.href))
        {
            try
            {
                this.card = this.davResource.fetchVCard(this.href);
            }
            catch (Exception e)
            {
                // Fetch errors, checked or not, pass through unwrapped.
                throw sneakyThrow(e);
            }
            if (this.card == null)
            {
                Logger.error("org.dmfs.vcardadapter.VCardAdapter", "no vCard data returned for: " + this.href);
                throw new DataException("no vCard data returned for: " + this.href);
            }

            // With no etag from the caller, the card's getBoundary value is used.
            if (TextUtils.isEmpty(this.etag))
            {
                this.etag = this.card.getBoundary();
            }

            // create uid
            if (this.card.getFirstPropertyNamed("UID") == null)
            {
                // add a random UID
                Logger.warn("org.dmfs.vcardadapter.VCardAdapter", "VCard has no uid! Adding one right now.");
                // The uid field reads this value further down.
                this.card.addProperty(VCard.newEntity("", "UID", UUID.randomUUID().toString()));
            }

            // check whether the card is a group
            TextEntity kindProperty1 = (TextEntity) this.card.getFirstPropertyNamed("X-ADDRESSBOOKSERVER-KIND");
            TextEntity kindProperty2 = (TextEntity) this.card.getFirstPropertyNamed("KIND");
            // Either X-ADDRESSBOOKSERVER-KIND or KIND equal to group, in any letter case, marks
            // the card as a group.
            this.isGroup = (kindProperty1 != null && "group".equalsIgnoreCase(kindProperty1.getText()))
                    || (kindProperty2 != null && "group".equalsIgnoreCase(kindProperty2.getText()));

            if (this.isGroup)
            {
                this.kind = "apple";
            }

            // x-abshowas hint
            boolean isCompany = false;
            // The card counts as a company when any X-ABSHOWAS is COMPANY, KIND is ORG, or an ORG
            // exists while N is missing or empty. equalsIgnoreCase returns false for a null
            // argument, so a missing KIND adds nothing.
            List showAs = this.card.getPropertiesNamed("X-ABSHOWAS");
            for (Iterator i = showAs.iterator(); i.hasNext();)
            {
                isCompany |= "COMPANY".equalsIgnoreCase(((TextEntity) i.next()).getText());
            }

            isCompany |= "ORG".equalsIgnoreCase(kindProperty2 == null ? null : kindProperty2.getText());
            if (this.card.getPropertiesNamed("ORG").size() > 0)
            {
                PropertyWrapper sName = this.card.getFirstPropertyNamed("N");
                isCompany |= sName == null || ((StructuredTextEntity) sName).isEmpty();
            }
            if (isCompany && SyncAppState.syncEnabled)
            {
                // company contacts lose their FN property
                Logger.verbose("org.dmfs.vcardadapter.VCardAdapter", "is company contact");
                // With FN removed no DisplayNameEntity is built; addRequiredFields derives FN
                // again from N or ORG when the card is next uploaded or updated.
                this.card.removePropertiesNamed("FN");
                
            }
            // remove empty categories while we are at it
            if (SyncAppState.syncEnabled)
            {
                // The properties are copied into a set first, so removing and adding card
                // properties does not disturb the iteration.
                Set categories = new HashSet(this.card.getPropertiesNamed("CATEGORIES"));
                for (Iterator iterator = categories.iterator(); iterator.hasNext();)
                {
                    PropertyWrapper group = (PropertyWrapper) iterator.next();
                    TextListEntity prop = (TextListEntity) group;
                    // Each CATEGORIES property is split on commas. No parts, or one part with an
                    // empty first value, removes it; two or more parts replace it with each part
                    // whose first value is not empty. For parts Friends, empty and Work, only
                    // Friends and Work are added back.
                    TextListEntity[] props = prop.getEntities(",");
                    if (props == null || props.length == 0)
                    {
                        // remove empty property
                        this.card.removeProperty(group);
                        continue;
                    }
                    else if (props.length == 1)
                    {
                        // check if sub entity is empty
                        String[] values = props[0].splitValues(",");
                        if (values.length == 0 || TextUtils.isEmpty(values[0]))
                        {
                            // remove empty group names
                            this.card.removeProperty(group);
                            continue;
                        }
                    }
                    if (props.length > 1)
                    {
                        this.card.removeProperty(group);
                        Logger.verbose("org.dmfs.vcardadapter.VCardAdapter", "removing " + group.toString());
                        for (int i = 0, count = props.length; i < count; ++i)
                        {
                            String[] values = props[i].splitValues(",");
                            if (values.length == 0 || TextUtils.isEmpty(values[0]))
                            {
                                // not adding empty property
                                Logger.verbose("org.dmfs.vcardadapter.VCardAdapter", "not adding empty category");
                            }
                            else
                            {
                                PropertyWrapper prop2 = props[i];
                                this.card.addProperty(prop2);
                                Logger.verbose("org.dmfs.vcardadapter.VCardAdapter", "adding " + prop2.toString());
                            }
                        }
                    }
                }
            }

            // get uid
            try
            {
                // Any failure leaves uid unchanged; a UID was ensured above.
                this.uid = ((TextEntity) this.card.getFirstPropertyNamed("UID")).getText();
            }
            catch (Exception e)
            {
                // ignore
            }

            // iterate through properties to create sync entities
            Iterator it = this.card.getProperties().iterator();
            while (it.hasNext())
            {
                // createProperty fills properties and both label maps; its return value is not
                // needed here.
                this.createProperty((PropertyWrapper) it.next());
            }
            
            // now add labels to properties
            if (this.labelEntities != null && this.labelledProperties != null)
            {
                // Only groups present in both maps get a label; it goes to the entity last
                // recorded for that group.
                for (Iterator iterator = this.labelEntities.keySet().iterator(); iterator.hasNext();)
                {
                    String group = (String) iterator.next();
                    TextEntity label = (TextEntity) this.labelEntities.get(group);
                    VCardEntity e2 = (VCardEntity) this.labelledProperties.get(group);
                    if (e2 != null)
                    {
                        e2.setLabel(label);
                    }
                }
            }
            
        }
        // Returns the tracked entities in no particular order, including those added through
        // addEntity.
        return (Element[]) this.getProperties().toArray(new Element[0]);
    }

    @Override
    public String getSyncId()
    {
        // Same value as getParameter.
        return this.href;
    }

    @Override
    public Element[] getChildren() throws DataException, DecodeException, PropertyException, MissingValueException
    {
        // Same as getEntities and may fetch the card.
        return this.getEntities();
    }

    @Override
    public boolean isEditable() throws DataException, DecodeException, PropertyException, MissingValueException
    {
        // getEntities runs first so isGroup reflects the fetched card.
        this.getEntities();
        return this.isGroup;
    }

    @Override
    public String getTitle()
    {
        // Null until getEntities fetched a card or addChild copied a title.
        return this.uid;
    }

    @Override
    public String getSubtitle()
    {
        // Null unless the fetched card is a group or addChild copied a subtitle.
        return this.kind;
    }

    /**
     * Rethrows the given exception without wrapping it, even if it is checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so nothing is checked at runtime and the original
        // exception is thrown. Callers write throw sneakyThrow(e) so the compiler sees that
        // control ends there.
        throw (T) thrown;
    }
}
