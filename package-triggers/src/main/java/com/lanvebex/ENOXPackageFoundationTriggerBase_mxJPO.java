package com.lanvebex;

import com.lanvebex.dssourcing.common.PackageNotificationUtil;
import com.lanvebex.dssourcing.implementations.trigger.ENOXPackageTriggerImpl;
import com.matrixone.apps.framework.ui.UIUtil;
import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENOXPackageFoundationTriggerBase_mxJPO {

	/**
	 * Logger
	 */
	private static final XLogger _log = XLoggerFactory.getXLogger(ENOXPackageFoundationTriggerBase_mxJPO.class);
	
	/**
	 * Checks the maturity of the Package Contents.
	 * Returns 0 if the check fails with an exception.
	 * 
	 * @param context
	 * @param args
	 *            objectID [0]
	 */
	public int checkContentMaturity(Context context, String[] args) {
		
		int iReturn = 0;

		try {
			String strObjId = args[0];
            iReturn = new ENOXPackageTriggerImpl().checkContentMaturity(context, strObjId);
		}
		catch (Exception e) {
			_log.catching(e);
		}
		return iReturn;
	}

	
	public int allowToPublishCheck(Context context, String[] args) {

		int iReturn = 0;

		try {
			String strObjId = args[0];
            iReturn = new ENOXPackageTriggerImpl().allowToPublishCheck(context, strObjId);
		}
		catch (Exception e) {
			_log.catching(e);
		}
		return iReturn;
	}
	
	/**
	 * Checks the Publications connected to the content object.
	 * Returns 0 if the check fails with an exception.
	 * 
	 * @param context
	 * @param args
	 *            ContentObjectID [0]
	 */
	public int connectedPublicationsCheck(Context context, String[] args) {
		
		int iReturn = 0;

		try {
			String strObjId = args[0];
            return new ENOXPackageTriggerImpl().connectedPublicationsCheck(context, strObjId);
		}
		catch (Exception e) {
			_log.catching(e);
		}
		return iReturn;
	}
	
	/**
	 * Checks the file generation status of the Publication.
	 * Returns 0 if the check fails with an exception.
	 * 
	 * @param context
	 * @param args
	 *            PublicationObjectID [0]
	 */
	public int checkFileGenerationStatus(Context context, String[] args) {

		int iReturn = 0;

		try {
			String strObjId = args[0];
            return new ENOXPackageTriggerImpl().checkFileGenerationStatus(context, strObjId);
		}
		catch (Exception e) {
			_log.catching(e);
		}
		return iReturn;
	}
	/**
	 * Returns 0
	 * 
	 * Sends notifications
	 * 
	 * @param context
	 * @param args
	 * objectID [0],strState [1],Object type [2]
	 */
	public int notifyStateChange(Context context, String[] args) {
		try {
			String strObjId = args[0];
			String strState = args[1];
			String strType = args[2];
			if(UIUtil.isNotNullAndNotEmpty(strObjId)){
        PackageNotificationUtil.notifyStateChangeAsBackground(context, strObjId, "Publication" + strType,strState);
      }
		}
		catch (Exception e) {
			_log.catching(e);
		}
		return 0;
	}
	
	/**  Checks the state of the related Publications
	 * 
	 * @param context
	 * @param args
	 * * objectID [0]
	 */
	public int checkRelatedPublicationsState(Context context, String[] args){
	  
		String strObjId = args[0];

		return new ENOXPackageTriggerImpl().checkRelatedPublicationsState(context, strObjId);
	}
	
	
	
	/**
	 * 
	 * Obsolete Previous Revision
	 * @param context
	 * @param args
	 * objectID [0]
	 * @throws FoundationException
	 */
	public void obsoletePreviousRevision (Context context, String[] args) throws FoundationException {
		
      try {
          String pubid = args[0];
          new ENOXPackageTriggerImpl().obsoletePreviousRevision(context, pubid);
      }
      catch (Exception e) {
          _log.catching(e);
          throw new FoundationException(e);
      }
	}
	
	/**
	 * 
	 * Checks whether the state can be changed to the next state
	 * See the method ENOXPackageTriggerImpl.checkPublicationState for details
	 *
	 * objectID [0],  toState[1]

	 */
	public int checkPublicationState(Context context, String[] args) throws FoundationException{
		String oid = args[0];
		String strToState = args[1];
                return new ENOXPackageTriggerImpl().checkPublicationState(context, oid, strToState);
	}
	
	/**
	 * Event Publishing trigger
	 * 
	 * @param context
	 * @param args
	 * @return 0
	 * @throws FoundationException
	 */
	public int PublicationPublishEvents(Context context, String[] args) throws FoundationException
	{
		long startTime = System.currentTimeMillis();
		_log.info("Publication Object : Event Publishing trigger Start .........." + startTime);
		String eventName = args[2];
		_log.info("Publication Object : Event Publishing trigger Event .........." + eventName);

		return 0;
	}
	
	public int send3DNotificationContentAddded(Context context, String[] args) throws FrameworkException, FoundationException
	{
		PackageNotificationUtil.send3DNotificationContentAddded(context, args);

		return 0;
	}
}
