/*
 * Separates where work runs from where callbacks run: execute takes the work, and the two post
 * methods deliver a result or a failure to a callback.
 */
package com.mx.garralia.workunit;

import com.mx.garralia.workunit.MxWorkUnit.AppWorkUnitCallback;
import com.mx.garralia.workunit.MxWorkUnit.WorkResult;

public interface WorkScheduler {

	void execute(Runnable runnable);
	
	<R extends WorkResult> void postResult(final R result,final AppWorkUnitCallback<R> callback);
	
	<R extends WorkResult> void postFailure(final AppWorkUnitCallback<R> callback);
}
