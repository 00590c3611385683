/*
 * A Runnable that starts one fetch of stop times for the activity's current stop. It picks the
 * BusServices query by whether a line code and a destination are set, runs the query on the IO
 * scheduler, delivers the result on the main thread, and stores the subscription in the activity
 * so onPause can dispose it.
 */
package pt.beware.buscore;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

class UpdateStopTimesRunnable implements Runnable
{
	private final NextStopsActivity activity;

	UpdateStopTimesRunnable(NextStopsActivity activity)
	{
		this.activity = activity;
	}

	public void run()
	{

		// Four cases: the line only, the destination only, both, or neither. A destinationStopId
		// of -1 means no destination filter.
		if (activity.lineCode != null && activity.destinationStopId == -1)
		{
			// subscribeOn(Schedulers.io()) moves the network work off the main thread, and the
			// callbacks, which touch views, run on the main thread.
			activity.disposable = activity.busServices.getNextStopTimes(activity.stop.getId(), activity.lineCode, activity.filterOrientacion, activity
					.isGoing)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(stopTimeList -> activity.nextStopTimesSuccess(stopTimeList), t -> activity.nextStopTimesError());
		}
		else if (activity.lineCode == null && activity.destinationStopId != -1)
		{
			activity.disposable = activity.busServices.getNextStopTimes(activity.stop.getId(), activity.destinationStopId,
					activity.destinationIsOperatorZone)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(stopTimeList -> activity.nextStopTimesSuccess(stopTimeList), t -> activity.nextStopTimesError());
		}
		else if (activity.lineCode != null && activity.destinationStopId != -1)
		{
			activity.disposable = activity.busServices.getNextStopTimes(activity.stop.getId(), activity.destinationStopId, activity.lineCode, activity
					.destinationIsOperatorZone)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(stopTimeList -> activity.nextStopTimesSuccess(stopTimeList), t -> activity.nextStopTimesError());
		}
		else
		{
			activity.disposable = activity.busServices.getNextStopTimes(activity.stop.getId())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(
							stopTimeList -> activity.nextStopTimesSuccess(stopTimeList),
							t -> activity.nextStopTimesError());
		}
	}

}
