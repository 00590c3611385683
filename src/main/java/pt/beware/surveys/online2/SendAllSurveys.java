/*
 * Background thread that replays each stored URL response as a blocking GET and deletes it once
 * the request returns a non-null body, so failed ones stay stored for a later run.
 */
package pt.beware.surveys.online2;

import de.greenrobot.event.EventBus;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.messages.SMSubmitMessage;
import pt.beware.surveys.misc.BewareConnect;
import pt.beware.surveys.utils.Utils;

public class SendAllSurveys extends Thread{
    private boolean shouldNotify;

    public SendAllSurveys(boolean shouldNotify){
        this.shouldNotify = shouldNotify;


    }

    @Override
    public void run() {
        for (UrlResponse ur: Data.getInstance().getURLResponses()) {
            String res = BewareConnect.getSynchronous(ur.getUrl());

            if(res == null){
                Utils.print("Survey NOT sent! response: " + res);
            }
            else{
                Utils.print("Survey sent! response: " + res);
                ur.delete();
            }
        }
        // Posted after the loop whatever the individual outcomes, and only when the constructor
        // flag was true.
        if (shouldNotify)
            EventBus.getDefault().post(new SMSubmitMessage(true));
    }
}
