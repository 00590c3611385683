/*
 * Runs one survey as a series of pages in a pager that cannot be swiped: page 0 is an intro and
 * page n shows group n-1, so there is always one more page than there are groups. The survey is
 * either downloaded on a worker thread or read from local data, and startShowing builds the
 * adapter after a two-second delay. The forward and submit buttons only act once the current group
 * has no entries left in isGroupAnswered(). Submitting records a block, saves a filled-in send URL
 * as a UrlResponse and calls SurveysManager.sendSurveys(). An SMSubmitMessage then arrives through
 * EventBus and replaces the pager with a thanks panel.
 */
package pt.beware.surveys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.messages.BaseMessage;
import pt.beware.surveys.messages.SMSubmitMessage;
import pt.beware.surveys.misc.NonSwipeableViewPager;
import pt.beware.surveys.utils.SharedObjects;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class SurveysActivity2 extends FragmentActivity {

    /**
     * Keys of the intent extras read in onCreate; a USER_ID value replaces the generated "ANDROID"
     * id in the send URL.
     */
    public static String SURVEY_ITEM_ID="surveyitemid",
            NEED_DOWNLOAD="need_download",
            APP_COLOUR="app_colour",
            USER_ID="user_id";


    /**
     * Set in onCreate, by GetSurveyTask on its worker thread, or from SharedObjects after a
     * rotation; the adapter and every handler read it.
     */
    private Survey survey;
    private int surveyitem_id;
    /**
     * Stays true only when the intent has no extras at all, because Bundle.getBoolean returns
     * false for a missing key. True means download the survey and delete all surveys on close;
     * false means read it locally and reset Data values after a submit.
     */
    private boolean need_download=true;
    private ImageButton goBack, goForward;
    private TextView current_page_text;
    private int colourId;
    private ProgressBar progress;
    private RelativeLayout parent_layout, bottom_buttons;
    private NonSwipeableViewPager pager;
    private SurveyConfig config;
    private Button cancel_bt,submit_bt;
    private ImageView close_bt;
    /**
     * Shared by the exit and submit dialogs; each show replaces it.
     */
    private AlertDialog.Builder builder;
    private String userId;

    private ViewPager.OnPageChangeListener pager_changed=new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
               // With 3 groups there are 4 pages, indexes 0 to 3: back is hidden on 0, and forward
               // is hidden on 3, where the text reads "4/4".
               goBack.setVisibility(position==0?View.INVISIBLE:View.VISIBLE);
                goForward.setVisibility(position==survey.getGroups().size()?View.INVISIBLE:View.VISIBLE);
            current_page_text.setText(pager.getCurrentItem()+1+"/"+(survey.getGroups().size()+1));

            // Cancel and submit appear only on the last page, so completeSurvey always runs with a
            // page index equal to the group count.
            if(position==survey.getGroups().size()){
                cancel_bt.setVisibility(View.VISIBLE);
                submit_bt.setVisibility(View.VISIBLE);
            }else{
                cancel_bt.setVisibility(View.INVISIBLE);
                submit_bt.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    private View.OnClickListener go_back_action=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Index 0 is the lower bound; pressing back on the intro does nothing.
            int current_page=pager.getCurrentItem();
            if(current_page>0)pager.setCurrentItem(--current_page);
        }
    };

    private View.OnClickListener go_forward_action=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SurveyPagerAdapter adapter=(SurveyPagerAdapter)pager.getAdapter();
            int current_page=pager.getCurrentItem();
            // The intro page has no group, so only page n (group n-1) is validated.
            if(current_page>0){
                Survey s = getSurvey();
                // A non-empty result blocks the move, and the same list goes to makeRed to mark
                // the fields on the page.
                if(s.getGroup(current_page-1).isGroupAnswered().size()>0){
                    Toast.makeText(SurveysActivity2.this,"Preencha todos os campos obrigatórios assinalados com *",Toast.LENGTH_SHORT).show();
                    GroupPage page=adapter.getGroupPage(current_page);
                    // getGroupPage returns null for a position the adapter has destroyed, so the
                    // marking is skipped then and only the toast shows.
                    if(page!=null) {
                        Utils.print("Making grouppage in map with key " + current_page + " be red");
                        adapter.getGroupPage(current_page).makeBlack();
                        adapter.getGroupPage(current_page).makeRed(s.getGroup(current_page - 1).isGroupAnswered());
                    }
                    return;
                }
            }
            // Stops at the last index, the submit page, so the page never goes past getCount()-1.
            if(current_page<getSurvey().getGroups().size()){
                // Page 0 has no GroupPage in the map, so makeBlack is called only on a group page
                // being left.
                if(current_page>0) {
                    ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current_page).makeBlack();
                }
                pager.setCurrentItem(++current_page);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surveys_2);
        Bundle extras=getIntent().getExtras();
        if(extras!=null){
            surveyitem_id=extras.getInt(SURVEY_ITEM_ID);
            // These reads run only when extras exist; otherwise the ids keep 0, the colour keeps 0
            // and userId stays null.
            need_download=extras.getBoolean(NEED_DOWNLOAD);
            colourId=extras.getInt(APP_COLOUR);
            userId=extras.getString(USER_ID);
        }

        bottom_buttons=(RelativeLayout)findViewById(R.id.bottom_buttons);
        bottom_buttons.setVisibility(View.INVISIBLE);
        pager=(NonSwipeableViewPager)findViewById(R.id.pager);
        // With swiping off, the buttons are the only way to change pages, so the required-field
        // check in go_forward_action cannot be skipped.
        pager.setEnableSwipe(false);
        parent_layout=(RelativeLayout)findViewById(R.id.survey_layout);
        progress=(ProgressBar)findViewById(R.id.progress);

        goBack=(ImageButton)findViewById(R.id.goBack);
        goBack.setOnClickListener(go_back_action);
        goForward=(ImageButton)findViewById(R.id.goForward);
        goForward.setOnClickListener(go_forward_action);
        current_page_text=(TextView)findViewById(R.id.current_page_text);
        submit_bt=(Button)findViewById(R.id.submit_bt);
        cancel_bt=(Button)findViewById(R.id.cancel_bt);
        close_bt=(ImageView)findViewById(R.id.close_bt);

        config=SurveysManager.getConfig();
        //Setup the custom images or text
        if(config.getGroupBackBtBackgroundType()== SurveyConfig.BackgroundType.IMAGE) {
            goBack.setImageResource(config.getGroupBackBtImageResource());
            // Clearing the background leaves only the configured image visible on the button.
            goBack.setBackgroundDrawable(null);
        }
        if(config.getGroupForwardBtBackgroundType()== SurveyConfig.BackgroundType.IMAGE){
            goForward.setImageResource(config.getGroupForwardBtImageResource());
            goForward.setBackgroundDrawable(null);
        }
        if(config.getSubmitButtonBackgroundType()== SurveyConfig.BackgroundType.IMAGE) {
            submit_bt.setBackgroundResource(config.getSubmitBtBackgroundResource());
            cancel_bt.setBackgroundResource(config.getSubmitBtBackgroundResource());
        }

        // With the bottom-button close style, the image close button is removed from the layout.
        if(config.getCloseStyle()==SurveyConfig.CLOSE_STYLE.BOTTOM_BT)
            close_bt.setVisibility(View.GONE);

        submit_bt.setText(config.getSubmitBtText());
        cancel_bt.setText(config.getCancelBtText());
        submit_bt.setTextColor(config.getSubmitBtTextColor());
        cancel_bt.setTextColor(config.getSubmitBtTextColor());
        cancel_bt.setOnClickListener(cancel_action);
        submit_bt.setOnClickListener(submit_action);

        // The pager starts on page 0, and onPageSelected is not relied on to hide back and submit
        // for that first page.
        goBack.setVisibility(View.INVISIBLE);
        cancel_bt.setVisibility(View.INVISIBLE);
        submit_bt.setVisibility(View.INVISIBLE);

        parent_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        pager.setOnPageChangeListener(pager_changed);
        // The pager stays hidden, with the progress bar showing, until startShowing runs.
        pager.setVisibility(View.GONE);

        // Needed for onEvent to receive the submit result; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        //Download the survey, or load the locally stored one. A screen made again (a rotation)
        //takes back the survey it kept, answers included, and shows it at once: its restored
        //pages read it while super.onStart() builds them. One turned before the survey came
        //(it kept none) downloads it again.
        if(savedInstanceState!=null&&SharedObjects.getInstance().getSurvey()!=null) {
            survey=SharedObjects.getInstance().getSurvey();
            startShowing();
        }else if(need_download)
            new GetSurveyTask().execute();
        else
            survey=Data.getInstance().getSurveyByID(surveyitem_id);

    }

    @Override
    protected void onStart() {
        // A locally stored survey is already loaded in onCreate, so only the 2-second delay runs
        // here, once, and not after a submit, which removes the pager for the thanks panel.
        // Downloaded surveys start the same delay from GetSurveyTask instead.
        super.onStart();
        // A null adapter means the survey has not been shown yet, and a null parent means the
        // pager was removed by a submit.
        if(!need_download&&pager.getAdapter()==null&&pager.getParent()!=null)new StartDialogTask().execute();
    }

    /**
     * Back never closes the screen directly; it asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * A null survey, null groups or zero groups open an error dialog whose Ok finishes the
     * activity; otherwise a new adapter replaces any old one, and the counter shows "1/N+1", for
     * example "1/4" with 3 groups.
     */
    public void updateAdapter(){
        if(survey==null||survey.getGroups()==null||survey.getGroups().size()==0){
            showSurveyErrorDialog();
        }else{
            SurveyPagerAdapter adapter=new SurveyPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            pager.setCurrentItem(0);
            current_page_text.setText(pager.getCurrentItem()+1+"/"+(survey.getGroups().size()+1));
        }
    }

    private void showSurveyErrorDialog(){
        try {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.survey_error_dialog_title));
            dialog.setMessage(getString(R.string.survey_error_dialog_message));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SurveysActivity2.this.finish();
                }
            });
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
            SurveysActivity2.this.finish();
        }
    }

    public Survey getSurvey(){
        return survey;
    }

    public SurveyConfig getConfig(){
        return config;
    }

    /**
     * Creates page 0 as SurveyIntro and every other position as a GroupPage. The map keeps the
     * pages that are currently alive by position, so the validation code can mark their fields.
     */
    private class SurveyPagerAdapter extends FragmentStatePagerAdapter{

        private HashMap<Integer,GroupPage> map=new HashMap<Integer,GroupPage>();

        public SurveyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(position==0)
                return new SurveyIntro(colourId);
            else{
                // The GroupPage gets its pager position, not its group index; the matching group
                // is getGroup(position-1).
                GroupPage page=new GroupPage(position,colourId);
                map.put(position,page);
                Utils.print("Putting in MAP: "+position+"-"+getSurvey().getGroup(position-1).getID());
                return page;
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page that the fragment manager restored (after a rotation) comes back without
            // getItem, and is mapped here.
            Object page = super.instantiateItem(container, position);
            if(page instanceof GroupPage) map.put(position,(GroupPage)page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping destroyed pages keeps getGroupPage from handing out a fragment that no
            // longer has a view.
            map.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Adds one page for the intro in front of the groups.
            return survey.getGroups().size()+1;
        }

        public GroupPage getGroupPage(int pos){
            if(map.containsKey(pos))return map.get(pos);
            return null;
        }
    }

    /**
     * Sleeps two seconds off the UI thread, then calls startShowing in onPostExecute on the UI
     * thread; an interrupted sleep still leads to startShowing.
     */
    private class StartDialogTask extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            startShowing();
        }
    }

    /**
     * Fetches the survey item by id and asks SurveysManager for its survey off the UI thread. A
     * null survey still starts the delay and then reaches the error dialog through updateAdapter.
     */
    private class GetSurveyTask extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            SurveyItem item=Data.getInstance().getSurveyItem(surveyitem_id);
            survey= SurveysManager.getSurvey(item);
            Utils.print("Survey fetched is null? "+(survey==null));

            new StartDialogTask().execute();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    private void startShowing(){
        Utils.print("***** Surveys processed! *****");

        // Builds or rejects the adapter before the progress bar is hidden and the pager and
        // buttons are shown.
        updateAdapter();
        progress.setVisibility(View.GONE);

        pager.setVisibility(View.VISIBLE);
        bottom_buttons.setVisibility(View.VISIBLE);
    }

    /**
     * Receives every BaseMessage posted to the default bus and acts only on SMSubmitMessage.
     * showThanksPanel moves the work to the UI thread, whatever thread delivered the message.
     */
    public void onEvent(BaseMessage msg){
        if(msg instanceof SMSubmitMessage) {
            if (need_download)
                SurveysManager.deleteAllSurveys();
            else
                Data.getInstance().resetValues();

            showThanksPanel((SMSubmitMessage)msg);
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState){
        Utils.print("Saving instance state");
        // The survey, answers included, goes into the SharedObjects singleton rather than the
        // Bundle; onCreate and onRestoreInstanceState read it back.
        SharedObjects.getInstance().setSurvey(survey);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState){
        Utils.print("Restonring instance state");
        // Reassigns the same shared survey that onCreate already took when one was kept.
        survey=SharedObjects.getInstance().getSurvey();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private String generateSurveySendURL(){

        String url=survey.getSendURL();

        String ida="",
                dat="",
                ano="",
                nit="",
                tid="",
                cus="",
                sur="",
                lan="";
        String mac="";

        // An explicit user id wins; otherwise the id is "ANDROID" followed by the configured asset
        // id.
        if(userId!=null)
            ida=userId;
        else
            ida="ANDROID"+config.getIDAsset();
        dat=config.getDate();
        String app_version=config.getAppVersion();
        ano=config.getIDValidation();
        cus=config.getIDCustomer();
        tid=config.getIDType();
        sur=survey.getSurveyID()+"";
        lan=config.getLanguage();
        mac=config.getMacAddress();

        Calendar c=Calendar.getInstance();
        // The letters are pattern fields, while '%', '2' and '0' are copied as literals, so the
        // space between date and time comes out already encoded as %20.
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
        // The configured date read above is overwritten by the current time.
        dat=d.format(c.getTime());

        // String.replace is literal and swaps every occurrence of the placeholder.
        url=url.replace("[@ida]",ida);
        url=url.replace("[@dat]",dat);
        url=url.replace("[@lan]",lan);
        url=url.replace("[@apv]", app_version);

        // Build the answers string that replaces the [@suv] placeholder

        String answers="";
        // Each question adds groupID%22:%22questionID%22:%22Answer=[ followed by its answers. For
        // group 5, question 7 and answers 1 "a" and 2 "b", the result is
        // 5%22:%227%22:%22Answer=[1%22:%22a%22%7C%222%22:%22b]%22;%22, where %22 is an encoded
        // quote and %7C an encoded bar.
        for(Group g : survey.getGroups()){
            for(Question q : g.getQuestions()){
                answers+=g.getID()+"%22:%22"+q.getQuestionID()+"%22:%22Answer=[";
                int counter=0;
                for(Answer a : q.getAnswers()){
                    Utils.print("Answer to "+q.getQuestionName()+" "+a.getUserAnswer());
                    // The last answer of a question closes the bracket and ends with an encoded
                    // ";" separator, and the others end with an encoded "|".
                    if(counter==q.getAnswers().size()-1){
                        // Only the user's text goes through URLEncoder, because the "%22:%22"
                        // separator is already encoded.
                        answers+=a.getAnswerID()+"%22:%22"+ smallEncoding(a.getUserAnswer())+"]%22;%22";
                    }else{
                        answers+=a.getAnswerID()+"%22:%22"+ smallEncoding(a.getUserAnswer())+"%22%7C%22";
                    }
                    counter++;
                }
                // A question with no answers still closes its "Answer=[".
                if(counter==0)
                    answers+="]%22;%22";
            }
        }


        // Runs before [@suv] is replaced, so raw quotes are encoded in the template and in the
        // values already put in, but the answer string is not touched again.
        url=url.replaceAll("\"","%22");
        url=url.replace("[@suv]", answers);

        Utils.print("SURVEY RESPONSE URL: "+url);

        // Persisted before sendSurveys is called, so the send step can find it.
        new UrlResponse(url).save();

        return url;
    }

    /**
     * Uses URLEncoder form encoding: "a b&c" becomes "a+b%26c". If the encoding is rejected, the
     * text is returned unchanged.
     */
    private String smallEncoding(String s){
        try {
            s= URLEncoder.encode(s,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    private void dismissSurveyDialog(){
        // The activity finishes first; downloaded surveys are then removed, while local ones are
        // kept.
        finish();
        if(need_download)SurveysManager.deleteAllSurveys();
    }

    /**
     * Yes closes the survey; No does nothing more, because the dialog dismisses itself on either
     * button.
     */
    private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    dismissSurveyDialog();

                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        }
    };

    /**
     * On Yes, tears down the pager, records a completed block for the survey and sends it. Unlike
     * completeSurvey, it always creates a new BlockedSurvey and does not delete the SurveyItem.
     */
    private final DialogInterface.OnClickListener sendDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    // The adapter is cleared before the pager is removed; once removed, the pager
                    // has no parent, which stops onStart from starting the delay again.
                    pager.setAdapter(null);
                    parent_layout.removeView(pager);
                    bottom_buttons.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);

                    BlockedSurvey blocked=new BlockedSurvey(survey.getSurveyID(),Calendar.getInstance(),true,true);
                    blocked.save();

                    //Generate the URL
                    generateSurveySendURL();
                    SurveysManager.sendSurveys();

                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        }
    };

    private void showExitDialog(){
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.rne_cancel_confirmation))
                .setPositiveButton(getResources().getString(R.string.rne_cancel_confirmation_yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.rne_cancel_confirmation_no), dialogClickListener)
                .show();
    }

    /**
     * Asks for confirmation only when the current group has no unanswered entries; otherwise it
     * shows the same toast and field marking as the forward button.
     */
    private void showSubmitDialog(){
        int current_page=pager.getCurrentItem();
        Survey s = getSurvey();
        if(s.getGroup(current_page-1).isGroupAnswered().size()==0) {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(config.getSubmitConfirmationMessage())
                    .setPositiveButton(config.getSubmitConfirmationMessageYes(), sendDialogClickListener)
                    .setNegativeButton(config.getSubmitConfirmationMessageNo(), sendDialogClickListener)
                    .show();
        }else{
            Toast.makeText(SurveysActivity2.this,"Preencha todos os campos obrigatórios assinalados com *",Toast.LENGTH_SHORT).show();
            ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current_page).makeBlack();
            ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current_page).makeRed(s.getGroup(current_page-1).isGroupAnswered());
        }
    }

    private View.OnClickListener cancel_action=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showExitDialog();
        }
    };

    private View.OnClickListener submit_action=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            completeSurvey();
        }
    };

    /**
     * A survey of type 4 gets no block record. Otherwise an existing record is marked completed
     * and blocked forever with the current time, or a new record is saved.
     */
    private void createOrMarkCompleted(){
        if(survey.getSurveyType()!=4) {
            BlockedSurvey block = Data.getInstance().getBlockedSurvey(survey.getSurveyID());
            if (block != null) {
                block.setCompleted(true);
                block.setBlockedForever(true);
                block.setDateBlocked(Calendar.getInstance(Locale.getDefault())); //give the day and time when it was blocked
                block.save();
            } else {
                BlockedSurvey blockedSurvey = new BlockedSurvey(survey.getSurveyID(), Calendar.getInstance(), true, true);
                blockedSurvey.save();
            }
        }
    }

    /**
     * Checks only the current group, which is the last one because the submit button shows only on
     * the last page; earlier groups were checked when the user moved forward. On success, the
     * pager is removed and the block record, item deletion, URL and send follow in that order.
     */
    private void completeSurvey(){

        int current_page=pager.getCurrentItem();
        Survey s = getSurvey();
        if(s.getGroup(current_page-1).isGroupAnswered().size()==0) {

            pager.setAdapter(null);
            parent_layout.removeView(pager);
            bottom_buttons.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);

            createOrMarkCompleted();

            SurveyItem item = Data.getInstance().getSurveyItem(surveyitem_id);

            // A missing item, or one of type 4, is kept rather than deleted.
            if (item != null && item.getType() != 4) {
                item.delete();
            }

            //Generate the URL
            generateSurveySendURL();
            SurveysManager.sendSurveys();

        }else{
            Toast.makeText(SurveysActivity2.this,"Preencha todos os campos obrigatórios assinalados com *",Toast.LENGTH_SHORT).show();
            ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current_page).makeBlack();
            ((SurveyPagerAdapter) pager.getAdapter()).getGroupPage(current_page).makeRed(s.getGroup(current_page-1).isGroupAnswered());
        }
    }

    /**
     * The outcome comes from the SMSubmitMessage, with separate texts for success and error. The
     * panel's button calls dismissSurveyDialog, the same path as cancelling.
     */
    private void showThanksPanel(final SMSubmitMessage submitMessage){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);

                // Inflating with parent_layout as root attaches the thanks layout and returns
                // parent_layout, so the two lookups that follow search the whole screen.
                View child=getLayoutInflater().inflate(R.layout.thanks_content,parent_layout);
                TextView text=(TextView)child.findViewById(R.id.thanks_message);
                Button close_bt=(Button)child.findViewById(R.id.thanks_submit);

                if(config.getSubmitButtonBackgroundType()== SurveyConfig.BackgroundType.IMAGE){
                    close_bt.setBackgroundResource(config.getSubmitBtBackgroundResource());
                }
                close_bt.setTextColor(config.getSubmitBtTextColor());

                if(submitMessage.isSuccess())
                    text.setText(config.getThanks_msg());
                else
                    text.setText(config.getThanks_msg_error());
                // Color.parseColor throws IllegalArgumentException if the configured colour string
                // cannot be parsed.
                text.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));

                close_bt.setTextSize(config.getAnswerTextConfig().getSize());
                close_bt.setText(config.getThanks_submit_msg());

                close_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissSurveyDialog();
                    }
                });

            }
        });
    }

}
