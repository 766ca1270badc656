/*
 * Defines the contract for starting, stopping and querying a recording, with failures reported as
 * ServiceException.
 */
package com.ixrino.calrec.util;

import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;

public interface ICallRecorder {

	boolean startRecording() throws ServiceException;

	boolean startAudioRecording() throws ServiceException;

	Recording stopRecording() throws ServiceException;

	boolean isRecording();

}
