package external.android.provider;

/**
 * Constants that describe the calendar provider this build syncs with.
 */
public final class ProviderConstants
{
	/**
	 * The authority of the calendar provider.
	 */
	public final static String AUTHORITY = "com.android.calendar";

	/**
	 * The default of the read-write option that is handed to the account name step. <code>true</code> locks the option on read-write.
	 */
	public final static boolean WRITABLE = false;

	/**
	 * Whether the automatic sync triggers are switched off in this build.
	 */
	public final static boolean DISABLED = false;

	/**
	 * Whether the read-only setting of an account is locked.
	 */
	public final static boolean readOnlyLocked = false;
}
