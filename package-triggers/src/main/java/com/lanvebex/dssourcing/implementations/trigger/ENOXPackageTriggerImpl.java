package com.lanvebex.dssourcing.implementations.trigger;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Rules of the Package and Publication triggers. A check answers 0 to allow and 1 to block.
 * A Package holds its content through "Package Content"; a Publication holds the content it
 * publishes through "Publication Content".
 */
public class ENOXPackageTriggerImpl {

	private static final XLogger _log = XLoggerFactory.getXLogger(ENOXPackageTriggerImpl.class);

	public static final String REL_PACKAGE_CONTENT = "Package Content";
	public static final String REL_PUBLICATION_CONTENT = "Publication Content";
	public static final String ATTRIBUTE_FILE_GENERATION_STATUS = "File Generation Status";
	public static final String FILE_GENERATION_COMPLETED = "Completed";
	public static final String STATE_RELEASED = "Released";
	public static final String STATE_IN_WORK = "In Work";
	public static final String STATE_PUBLISHED = "Published";
	public static final String STATE_OBSOLETE = "Obsolete";

	private static final String SELECT_CONTENT = "from[" + REL_PACKAGE_CONTENT + "].to.";
	private static final String SELECT_PUBLICATIONS = "to[" + REL_PUBLICATION_CONTENT + "].from.";

	/**
	 * Blocks when any content of the package is not Released.
	 */
	public int checkContentMaturity(Context context, String packageId) throws FrameworkException {
		for (String state : new DomainObject(packageId).getInfoList(context, SELECT_CONTENT + "current")) {
			if (!STATE_RELEASED.equals(state)) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Blocks when the package holds no content.
	 */
	public int allowToPublishCheck(Context context, String packageId) throws FrameworkException {
		return new DomainObject(packageId).getInfoList(context, SELECT_CONTENT + "id").isEmpty() ? 1 : 0;
	}

	/**
	 * Blocks when a Publication that is not Obsolete holds the content.
	 */
	public int connectedPublicationsCheck(Context context, String contentId) throws FrameworkException {
		return publicationStates(context, contentId).stream().anyMatch(state -> !STATE_OBSOLETE.equals(state)) ? 1 : 0;
	}

	/**
	 * Blocks while the files of the Publication are not all generated.
	 */
	public int checkFileGenerationStatus(Context context, String publicationId) throws FrameworkException {
		String status = new DomainObject(publicationId).getInfo(context, "attribute[" + ATTRIBUTE_FILE_GENERATION_STATUS + "]");
		return FILE_GENERATION_COMPLETED.equals(status) ? 0 : 1;
	}

	/**
	 * Blocks while a Publication connected to the object is In Work; a failure answers 0.
	 */
	public int checkRelatedPublicationsState(Context context, String objectId) {
		try {
			return publicationStates(context, objectId).contains(STATE_IN_WORK) ? 1 : 0;
		} catch (FrameworkException e) {
			_log.catching(e);
			return 0;
		}
	}

	/**
	 * Sets the previous revision of the Publication, when there is one, to Obsolete.
	 */
	public void obsoletePreviousRevision(Context context, String publicationId) throws FrameworkException {
		String previousId = new DomainObject(publicationId).getInfo(context, "previous.id");
		if (!previousId.isEmpty()) {
			new DomainObject(previousId).setState(context, STATE_OBSOLETE);
		}
	}

	/**
	 * Blocks unless toState is the state that follows the current one in the object's policy.
	 */
	public int checkPublicationState(Context context, String objectId, String toState) throws FoundationException {
		try {
			DomainObject object = new DomainObject(objectId);
			StringList states = object.getInfoList(context, "state");
			int next = states.indexOf(object.getInfo(context, "current")) + 1;
			return next < states.size() && states.get(next).equals(toState) ? 0 : 1;
		} catch (FrameworkException e) {
			throw new FoundationException(e);
		}
	}

	private StringList publicationStates(Context context, String objectId) throws FrameworkException {
		return new DomainObject(objectId).getInfoList(context, SELECT_PUBLICATIONS + "current");
	}
}
