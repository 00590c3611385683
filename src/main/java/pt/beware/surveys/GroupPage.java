/*
 * Builds the questionnaire page for one group of a survey as a support Fragment, and keeps each
 * input widget in step with a stored Value. onCreateView fetches the config and calls
 * processLayout, which takes the group from the hosting SurveysActivity2. prepareGroup then
 * inflates the group frame and builds one view per question, and createQuestionView passes each
 * answer to createAnswerView, which picks a builder by answer type. Every builder fills its widget
 * from the answer's first Value (types 8 and 9 from each Value) and adds a listener that writes
 * the user's change back and calls update. View ids come from one counter seeded from the group
 * index, and textViewMap collects each answer's label so makeRed and makeBlack can recolour them
 * later; date and time answers open child dialog fragments whose tags are built from those ids.
 */
package pt.beware.surveys;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

/**
 * The hosting activity must be a SurveysActivity2, because processLayout casts getActivity() to
 * it. Each page shows exactly one group, chosen by groupIndex.
 */
public class GroupPage extends Fragment {

    /**
     * These are map keys, not view ids: checked_action reads a HashMap<Integer, Integer> tag in
     * which key 1 holds the chosen position and key 2 holds the Value id.
     */
    private int RADIO_POSITION = 1;
    private int RADIO_VALUE = 2;

    /**
     * Empty constructor for the framework. An instance made this way keeps groupIndex, globalID
     * and colourId at 0 until onCreate reads them from a saved state.
     */
    public GroupPage() {

    }

    /**
     * groupID counts from 1 and becomes the zero-based index that processLayout uses. Each group
     * gets its own block of 100000 view ids: groupID 3 gives groupIndex 2, and with getGlobalID's
     * pre-increment its first id is 200001.
     */
    public GroupPage(int groupID, int color) {
        this.groupIndex = groupID - 1;
        // The blocks of two pages stay apart only while a page hands out fewer than 100000 ids
        // through getGlobalID.
        this.globalID = groupIndex * 100000;
        this.colourId = color;
    }

    /**
     * A page that the fragment manager makes again (after a rotation) comes through the empty
     * constructor, and takes its group and colour back from its saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only with saved state. A page made through the two-argument constructor keeps
        // the values it already has.
        if (savedInstanceState != null) {
            groupIndex = savedInstanceState.getInt("groupIndex");
            // The id counter is seeded the same way as in the constructor, so rebuilding the views
            // hands out the same ids as before. The picker tags of types 13 and 14 are built from
            // those ids, and an open picker is found again only when the ids match.
            globalID = groupIndex * 100000;
            colourId = savedInstanceState.getInt("colourId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate. The id counter is not saved, because it
        // is derived from groupIndex.
        outState.putInt("groupIndex", groupIndex);
        outState.putInt("colourId", colourId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework itself adds the returned view to
        // container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.group_fragment, container, false);

        // A new map is made each time the view is built, so makeRed and makeBlack act only on the
        // labels of the current view.
        textViewMap = new HashMap<Integer, TextView>();
        groupsLayout = (LinearLayout) rootView.findViewById(R.id.g_layout);
        // The config must be in place before processLayout, because every builder reads colours,
        // sizes and resources from it.
        config = SurveysManager.getConfig();

        processLayout();
        return rootView;
    }

    /**
     * Counts the spinner selection events still to be ignored, shared by all spinners of the page.
     * Building each type 3 or type 11 spinner adds one, and each onItemSelected call takes one off
     * until the count reaches 0, whichever spinner fired it. With two spinners, the first two
     * selection events are skipped and only the third and later ones write to a Value.
     */
    private int num_spinners = 0;

    private LinearLayout groupsLayout;
    /**
     * Set in prepareGroup and used by every answer builder, so it must be set before any question
     * view is made.
     */
    private LayoutInflater inflater;
    private int groupIndex;
    /**
     * The last view id handed out. getGlobalID raises it by one before returning it.
     */
    private int globalID;
    /**
     * Holds the list last passed to makeRed.
     */
    private ArrayList<Integer> redQuestions = null;
    /**
     * The colour int applied to the group's border view.
     */
    private int colourId;
    /**
     * Maps an answer id to the label TextView of that answer. A later answer with the same id
     * replaces the earlier entry.
     */
    private HashMap<Integer, TextView> textViewMap;
    private SurveyConfig config;


    /**
     * Acts only when a button becomes checked and ignores unchecking. It writes the position as
     * the int answer of the Value whose id the tag holds.
     */
    private CompoundButton.OnCheckedChangeListener checked_action = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                // The tag must be a HashMap<Integer, Integer> holding both keys; otherwise the
                // cast or the unboxing below throws.
                HashMap<Integer, Integer> tagValues = (HashMap<Integer, Integer>) buttonView.getTag();
                int position = tagValues.get(RADIO_POSITION);
                int valueID = tagValues.get(RADIO_VALUE);
                Value value = Data.getInstance().getValue(valueID);
                Utils.print("Item checked: "+position);
                // When Data returns no Value for that id, the choice is not recorded.
                if (value != null) {
                    value.setIntValue(position);
                }
            }

        }
    };

    /**
     * Listener for the per-Value radio buttons of types 8 and 9, whose tag is the Value id. It
     * records both states: when the user picks another button in a RadioGroup, the old button
     * fires with false and the new one with true. Each Value's bool answer therefore follows its
     * own button.
     */
    private CompoundButton.OnCheckedChangeListener change2_action = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int valueID = (Integer) buttonView.getTag();
            // The Value is looked up in Data by id. If there is none, nothing is stored.
            Value value = Data.getInstance().getValue(valueID);
            if (value != null) {
                value.setBoolAnswer(isChecked);
                value.update();
            }
        }
    };

    private void processLayout() {
        // If the hosting activity is not a SurveysActivity2, this cast throws ClassCastException.
        // The group is then fetched by the zero-based index.
        SurveysActivity2 activity = (SurveysActivity2) getActivity();
        Group g = activity.getSurvey().getGroup(groupIndex);
        prepareGroup(g);
    }

    private void prepareGroup(Group g) {
        // Stored in the field that all the answer builders use.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View group = inflater.inflate(R.layout.s_group, null);
        // The border takes the colour given to the constructor or restored in onCreate.
        group.findViewById(R.id.group_border).setBackgroundColor(colourId);
        group.findViewById(R.id.content_bg).setBackgroundColor(Color.parseColor("#FFFFFF"));
        LinearLayout groupContent = (LinearLayout) group.findViewById(R.id.group_content);
        TextView g_name = (TextView) group.findViewById(R.id.group_title);
        TextView g_desc = (TextView) group.findViewById(R.id.group_description);
        g_name.setText(g.getName());
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // colour string in the config must be in a form it accepts, such as "#RRGGBB".
        g_name.setTextColor(Color.parseColor(config.getGroupTitleConfig().getColor()));
        g_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getGroupTitleConfig().getSize());
        g_name.setTypeface(null, config.getGroupTitleConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        g_name.setVisibility(g.isShowName() ? View.VISIBLE : View.GONE);
        g_desc.setText(g.getDescription());
        g_desc.setTextColor(Color.parseColor(config.getGroupDescriptionConfig().getColor()));
        g_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getGroupDescriptionConfig().getSize());
        g_desc.setTypeface(null, config.getGroupDescriptionConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        // The description is shown or hidden by the same isShowName flag as the title.
        g_desc.setVisibility(g.isShowName() ? View.VISIBLE : View.GONE);

        // The box behind the questions uses a colour when the config says COLOR, and a drawable
        // resource for any other background type.
        if (config.getBackgroundType() == SurveyConfig.BackgroundType.COLOR) {
            groupContent.setBackgroundColor(Color.parseColor(config.getBoxBackgroundColor()));
        } else {
            groupContent.setBackgroundResource(config.getBoxBackgroundResource());
        }

        // Counts questions from 0 within this group, so the shown numbers start again at 1 on each
        // page.
        int globalQuestNumb = 0;
        LinearLayout questionsLayout = (LinearLayout) group.findViewById(R.id.group_questions_content);
        // The loop runs over a copy, so the group's own list is not the one iterated while views
        // are built.
        List<Question> questions = new ArrayList<>(g.getQuestions());
        for (Question question : questions) {
            View questView = createQuestionView(question, globalQuestNumb);
            questionsLayout.addView(questView);
            globalQuestNumb++;
        }
        // The group is added to the page only after all its questions are in it.
        groupsLayout.addView(group);
    }

    /**
     * The first answer of a question is built with attached false, so it shows the number and the
     * question name. Each later answer is attached and shows its own label. For the third question
     * with answers A and B, A shows "3 " plus the question name, and B shows B's label.
     */
    private View createQuestionView(Question question, int globalQuestNumb) {
        View questView = inflater.inflate(R.layout.question, null);
        LinearLayout questLayout = (LinearLayout) questView.findViewById(R.id.question_layout);
        int localQuestNumb = 0;
        List<Answer> answers = new ArrayList<>(question.getAnswers());
        for (Answer answer : answers) {
            questLayout.addView(createAnswerView(answer, globalQuestNumb, localQuestNumb > 0));
            localQuestNumb++;
        }

        return questView;
    }

    /**
     * Picks the builder for the answer's type code. Types 1 to 4, 7 to 9 and 11 to 14 have their
     * own builders; 5, 6, 10 and any other code fall to the text field of type 7.
     */
    private View createAnswerView(Answer answer, int globalQuestNumb, boolean attached) {
        View answerView;
        switch (answer.getAnswerType()) {
            case 1: {
                answerView = createAnswerType1(answer, globalQuestNumb, attached);
                break;
            }
            case 2: {
                answerView = createAnswerType2(answer, globalQuestNumb, attached);
                break;
            }
            case 3: {
                answerView = createAnswerType3(answer, globalQuestNumb, attached);
                break;
            }
            case 4: {
                answerView = createAnswerType4(answer, globalQuestNumb, attached);
                break;
            }
            case 7: {
                answerView = createAnswerType7(answer, globalQuestNumb, attached);
                break;
            }
            case 8: {
                answerView = createAnswerType8(answer, globalQuestNumb, attached);
                break;
            }
            case 9: {
                answerView = createAnswerType9(answer, globalQuestNumb, attached);
                break;
            }
            case 11: {
                answerView = createAnswerType11(answer, globalQuestNumb, attached);
                break;
            }
            case 12: {
                answerView = createAnswerType12(answer, globalQuestNumb, attached);
                break;
            }
            case 13: {
                answerView = createAnswerType13(answer, globalQuestNumb, attached);
                break;
            }
            case 14: {
                answerView = createAnswerType14(answer, globalQuestNumb, attached);
                break;
            }
            default: {
                answerView = createAnswerType7(answer, globalQuestNumb, attached);
                break;
            }
        }

        return answerView;
    }

    /**
     * Builds a three-option radio answer. Each button carries its option index (0 to 2) as its
     * tag, and the index of the checked button is stored as the int answer of the answer's first
     * Value.
     */
    private View createAnswerType1(Answer answer, int globalQuestNumb, boolean attached) {
        View a = inflater.inflate(R.layout.answer_type1_1, null);
        // Only an unattached label gets the one-based number: globalQuestNumb 0 gives "1 ".
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        // A mandatory answer gets " *" appended to whichever text was chosen.
        question += (answer.isMandatory() ? " *" : "");

        TextView c1 = (TextView) a.findViewById(R.id.shape1);
        // The background of each shape view must be a GradientDrawable, or the cast throws. All
        // three circles take the same colour from the config.
        GradientDrawable gd1 = (GradientDrawable) c1.getBackground();
        gd1.setColor(config.getCircleColorResource());

        TextView c2 = (TextView) a.findViewById(R.id.shape2);
        GradientDrawable gd2 = (GradientDrawable) c2.getBackground();
        gd2.setColor(config.getCircleColorResource());

        TextView c3 = (TextView) a.findViewById(R.id.shape3);
        GradientDrawable gd3 = (GradientDrawable) c3.getBackground();
        gd3.setColor(config.getCircleColorResource());

        TextView question_name = (TextView) a.findViewById(R.id.answer_name);
        // Registered by answer id so that makeRed can turn this label red.
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);
        // The label is hidden only when its text is empty. That can happen only for an attached,
        // non-mandatory answer with an empty label.
        question_name.setVisibility(question.equals("") ? View.GONE : View.VISIBLE);
        // Attached labels sit to the right; the first answer's label sits to the left.
        question_name.setGravity(attached ? Gravity.RIGHT : Gravity.LEFT);

        a.findViewById(R.id.answer_label).setVisibility(View.VISIBLE);
        RadioGroup rg = (RadioGroup) a.findViewById(R.id.radios);

        RadioButton rb1 = (RadioButton) a.findViewById(R.id.option1);
        rb1.setBackgroundResource(config.getRadioBtRes());
        rb1.setTag(0);

        RadioButton rb2 = (RadioButton) a.findViewById(R.id.option2);
        rb2.setBackgroundResource(config.getRadioBtRes());
        rb2.setTag(1);

        RadioButton rb3 = (RadioButton) a.findViewById(R.id.option3);
        rb3.setBackgroundResource(config.getRadioBtRes());
        rb3.setTag(2);

        // With no Values, index 0 is used, so the first option starts checked.
        int checkedIndex = 0;
        // The Value comes from Data by the id of the answer's first Value, and the listener below
        // writes to that object.
        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? Data.getInstance().getValue(answer.getValue(0).getId()) : null;
        if (answer.getValues() != null && answer.getValues().size() > 0) {
            checkedIndex = answerValue.getIntValue();
        }

        // Ids are set before rg.check, which selects by id. Each call uses a new number, so the
        // ids depend on build order and come out the same when the page is rebuilt.
        rg.setId(getGlobalID());
        rb1.setId(getGlobalID());
        rb2.setId(getGlobalID());
        rb3.setId(getGlobalID());
        // A stored index outside 0 to 2 leaves all three buttons unchecked.
        switch (checkedIndex) {
            case 0:
                rg.check(rb1.getId());
                break;
            case 1:
                rg.check(rb2.getId());
                break;
            case 2:
                rg.check(rb3.getId());
                break;
        }

        // Added after the initial check, so loading the stored index does not write it back.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag of the checked button gives the index to store: pressing the third
                // button stores 2.
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                if (rb.isChecked() && answerValue != null) {
                    int index = (Integer) rb.getTag();
                    answerValue.setIntValue(index);
                    answerValue.update();
                }
            }
        });

        return a;
    }

    /**
     * A five-option version of type 1. The options carry tags 0 to 4, and the checked index is
     * stored the same way.
     */
    private View createAnswerType2(Answer answer, int globalQuestNumb, boolean attached) {
        Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? Data.getInstance().getValue(answer.getValue(0).getId()) : null;
        // With no Values, index 0 checks the first option.
        int checkedIndex = answer.getValues() != null && answer.getValues().size() > 0 ? answerValue.getIntValue() : 0;

        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        View a = inflater.inflate(R.layout.answer_type1_2, null);

        TextView c1 = (TextView) a.findViewById(R.id.shape1);
        GradientDrawable gd1 = (GradientDrawable) c1.getBackground();
        gd1.setColor(config.getCircleColorResource());

        TextView c2 = (TextView) a.findViewById(R.id.shape2);
        GradientDrawable gd2 = (GradientDrawable) c2.getBackground();
        gd2.setColor(config.getCircleColorResource());

        TextView c3 = (TextView) a.findViewById(R.id.shape3);
        GradientDrawable gd3 = (GradientDrawable) c3.getBackground();
        gd3.setColor(config.getCircleColorResource());

        TextView c4 = (TextView) a.findViewById(R.id.shape4);
        GradientDrawable gd4 = (GradientDrawable) c4.getBackground();
        gd4.setColor(config.getCircleColorResource());

        TextView c5 = (TextView) a.findViewById(R.id.shape5);
        GradientDrawable gd5 = (GradientDrawable) c5.getBackground();
        gd5.setColor(config.getCircleColorResource());

        TextView question_name = (TextView) a.findViewById(R.id.answer_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        LinearLayout q_label = (LinearLayout) a.findViewById(R.id.answer_label);
        q_label.setVisibility(View.VISIBLE);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);
        question_name.setVisibility(question.equals("") ? View.GONE : View.VISIBLE);
        question_name.setGravity(attached ? Gravity.RIGHT : Gravity.LEFT);

        RadioGroup rg = (RadioGroup) a.findViewById(R.id.radios);

        RadioButton rb1 = (RadioButton) a.findViewById(R.id.option1);
        rb1.setBackgroundResource(config.getRadioBtRes());
        rb1.setTag(0);
        RadioButton rb2 = (RadioButton) a.findViewById(R.id.option2);
        rb2.setBackgroundResource(config.getRadioBtRes());
        rb2.setTag(1);
        RadioButton rb3 = (RadioButton) a.findViewById(R.id.option3);
        rb3.setBackgroundResource(config.getRadioBtRes());
        rb3.setTag(2);
        RadioButton rb4 = (RadioButton) a.findViewById(R.id.option4);
        rb4.setBackgroundResource(config.getRadioBtRes());
        rb4.setTag(3);
        RadioButton rb5 = (RadioButton) a.findViewById(R.id.option5);
        rb5.setBackgroundResource(config.getRadioBtRes());
        rb5.setTag(4);

        rg.setId(getGlobalID());
        rb1.setId(getGlobalID());
        rb2.setId(getGlobalID());
        rb3.setId(getGlobalID());
        rb4.setId(getGlobalID());
        rb5.setId(getGlobalID());

        // A stored index outside 0 to 4 leaves no option checked.
        switch (checkedIndex) {
            case 0:
                rg.check(rb1.getId());
                break;
            case 1:
                rg.check(rb2.getId());
                break;
            case 2:
                rg.check(rb3.getId());
                break;
            case 3:
                rg.check(rb4.getId());
                break;
            case 4:
                rg.check(rb5.getId());
                break;
        }

        // Added after the initial check, so only user changes reach the Value: pressing the fourth
        // option stores 3.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                if (answerValue != null && rb.isChecked()) {
                    int index = (Integer) rb.getTag();
                    answerValue.setIntValue(index);
                    answerValue.update();
                }
            }
        });
        return a;
    }

    /**
     * Builds a spinner answer with a "-" placeholder followed by 1 to 10. The stored int is the
     * position minus one, so "1" is stored as 0, "10" as 9 and the placeholder as -1.
     */
    private View createAnswerType3(Answer answer, int globalQuestNumb, boolean attached) {
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        // For an attached answer, the text is the answer's own label when the group's
        // getAnswerType2() is 0, and the group's getLabel2() otherwise.
        String question = attached ? (answer.getQuestion().getGroup().getAnswerType2() == 0 ? answer.getLabel() : answer.getQuestion().getGroup().getLabel2()) : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        View a = inflater.inflate(R.layout.answer_type1_3, null);
        TextView question_name = (TextView) a.findViewById(R.id.answer_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setText(question);
        question_name.setGravity(attached ? Gravity.RIGHT : Gravity.LEFT);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        // Visibility follows the question's name, not the text shown, so an attached label is also
        // hidden when the question name is empty.
        if (answer.getQuestion().getQuestionName().equals("")) {
            question_name.setVisibility(View.GONE);
        }

        Spinner sp = (Spinner) a.findViewById(R.id.spinner);
        String[] values = new String[]{"-", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, values);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(dataAdapter);
        // Adds one more start-up selection event to skip; see num_spinners.
        num_spinners++;

        int checkedIndex = 0;
        // Unlike types 1 and 2, the Value is taken straight from the answer instead of being
        // looked up in Data.
        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? answer.getValue(0) : null;
        if (answer.getValues() != null && answer.getValues().size() > 0) {
            checkedIndex = answerValue.getIntValue();
        }
        sp.setId(getGlobalID());
        // The stored int is the position minus the placeholder, so 1 is added back.
        sp.setSelection(checkedIndex + 1);
        // The tag holds the Value id, or 0 when there is no Value.
        sp.setTag(answerValue != null ? answerValue.getId() : 0);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skip the selection events fired while the spinners are being set up
                if (num_spinners > 0) {
                    --num_spinners;
                } else {
                    // Choosing the placeholder at position 0 stores -1.
                    if (answerValue != null) {
                        answerValue.setIntValue(position - 1);
                        answerValue.update();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return a;
    }

    /**
     * Builds a two-option answer: the first button stores 0 and the second stores 1 as the int
     * answer. The two option texts are styled from the answer text config.
     */
    private View createAnswerType4(Answer answer, int globalQuestNumb, boolean attached) {
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        View a = inflater.inflate(R.layout.answer_type1_4, null);
        TextView question_name = (TextView) a.findViewById(R.id.answer_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);
        // As in type 3, the label is hidden whenever the question name is empty.
        if (answer.getQuestion().getQuestionName().equals("")) {
            question_name.setVisibility(View.GONE);
        }

        TextView yes = (TextView) a.findViewById(R.id.yes_rb);
        TextView no = (TextView) a.findViewById(R.id.no_rb);

        yes.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
        yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
        yes.setTypeface(null, config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);

        no.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
        no.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
        no.setTypeface(null, config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);

        RadioGroup rg = (RadioGroup) a.findViewById(R.id.radios);

        RadioButton rb1 = (RadioButton) a.findViewById(R.id.option1);
        rb1.setBackgroundResource(config.getRadioBtRes());
        rb1.setTag(0);
        RadioButton rb2 = (RadioButton) a.findViewById(R.id.option2);
        rb2.setBackgroundResource(config.getRadioBtRes());
        rb2.setTag(1);

        int checkedIndex = 0;
        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? Data.getInstance().getValue(answer.getValue(0).getId()) : null;
        if (answer.getValues() != null && answer.getValues().size() > 0) {
            checkedIndex = answerValue.getIntValue();
        }
        rg.setId(getGlobalID());
        rb1.setId(getGlobalID());
        rb2.setId(getGlobalID());
        // Any stored index other than 0 or 1 leaves both buttons unchecked.
        switch (checkedIndex) {
            case 0:
                rg.check(rb1.getId());
                break;
            case 1:
                rg.check(rb2.getId());
                break;
        }

        // Added after the initial check, so only user choices are written and updated.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                int index = (Integer) rb.getTag();
                if (answerValue != null && rb.isChecked()) {
                    answerValue.setIntValue(index);
                    answerValue.update();
                }
            }
        });

        return a;
    }

    /**
     * Builds a free-text answer whose text is stored as the string answer of the first Value on
     * every edit.
     */
    private View createAnswerType7(Answer answer, int globalQuestNumb, boolean attached) {
        View a = inflater.inflate(R.layout.answer_type1_7, null);
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        TextView question_name = (TextView) a.findViewById(R.id.question_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);

        EditText answer_et = (EditText) a.findViewById(R.id.answer_et);

        // Before Honeycomb, the keyboard action is set to Done here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            answer_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? Data.getInstance().getValue(answer.getValue(0).getId()) : null;
        // Without a Value the field starts empty, and edits are shown but not stored.
        if (answerValue != null) {
            // The text is set before the watcher is added, so loading it does not trigger a write.
            answer_et.setText(answerValue.getStringAnswer());
        }
        answer_et.setId(getGlobalID());
        answer_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each change, so update is called once per keystroke as well as for
                // pasted text.
                if (answerValue != null) {
                    answerValue.setStringAnswer(s.toString());
                    answerValue.update();
                }
            }
        });

        return a;
    }

    /**
     * Builds a time answer on the same layout as type 13. Tapping the field opens a
     * TimePickerFragment, and the chosen time is shown and stored as two-digit hour and minute.
     */
    private View createAnswerType14(Answer answer, int globalQuestNumb, boolean attached) {
        View a = inflater.inflate(R.layout.answer_type1_13, null);
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        TextView question_name = (TextView) a.findViewById(R.id.question_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);

        final EditText answer_et = (EditText) a.findViewById(R.id.date);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            answer_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? Data.getInstance().getValue(answer.getValue(0).getId()) : null;
        answer_et.setId(getGlobalID());
        // The field shows the stored time, or "-" when none is stored.
        answer_et.setText(answerValue != null && !answerValue.getStringAnswer().equals("") ? answerValue.getStringAnswer() : "-");
        // Hour 9 and minute 5 give "09:05"; hour 14 and minute 30 give "14:30". The field is
        // updated even when there is no Value to store into.
        final TimeCallback timeSet = new TimeCallback() {
            @Override
            public void onTimeSet(int hour, int min) {
                String str = putTwoDigits(hour) + ":" + putTwoDigits(min);
                answer_et.setText(str);
                if (answerValue != null) {
                    answerValue.setStringAnswer(str);
                    answerValue.update();
                }
            }
        };
        // Each tap makes a new picker and shows it in the child fragment manager under a tag built
        // from the field's id, the same tag that is looked up just below.
        answer_et.setOnClickListener(new View.OnClickListener() {
            private DialogFragment df;

            @Override
            public void onClick(View v) {
                df = new TimePickerFragment(timeSet);
                df.show(getChildFragmentManager(), "timePicker" + answer_et.getId());
            }
        });
        // A picker open when the page was made again (a rotation) comes back through the empty
        // constructor, and takes the callback of the new field here.
        TimePickerFragment shown = (TimePickerFragment) getChildFragmentManager().findFragmentByTag("timePicker" + answer_et.getId());
        if (shown != null) shown.callback = timeSet;

        return a;
    }

    /**
     * Builds a date answer. Tapping the field opens a DatePickerFragment, and the date is shown
     * and stored as day, month and year joined by "-".
     */
    private View createAnswerType13(Answer answer, int globalQuestNumb, boolean attached) {
        View a = inflater.inflate(R.layout.answer_type1_13, null);
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        TextView question_name = (TextView) a.findViewById(R.id.question_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);

        final EditText answer_et = (EditText) a.findViewById(R.id.date);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            answer_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? Data.getInstance().getValue(answer.getValue(0).getId()) : null;
        answer_et.setId(getGlobalID());
        // The field shows the stored date, or "-" when none is stored.
        answer_et.setText(answerValue != null && !answerValue.getStringAnswer().equals("") ? answerValue.getStringAnswer() : "-");
        final DateCallback dateSet = new DateCallback() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // The month arrives already counted from 1, because DatePickerFragment adds one.
                // Day 3 of month 7 gives "03-07-" followed by the year.
                String date = putTwoDigits(day) + "-" + putTwoDigits(month) + "-" + year;
                answer_et.setText(date);
                if (answerValue != null) {
                    answerValue.setStringAnswer(date);
                    answerValue.update();
                }
            }
        };
        // Each tap shows a new picker under a tag built from the field's id, which is looked up
        // again below.
        answer_et.setOnClickListener(new View.OnClickListener() {
            private DialogFragment df;

            @Override
            public void onClick(View v) {
                df = new DatePickerFragment(dateSet);
                df.show(getChildFragmentManager(), "datePicker" + answer_et.getId());
            }
        });
        // A picker open when the page was made again (a rotation) takes the new field's callback.
        DatePickerFragment shown = (DatePickerFragment) getChildFragmentManager().findFragmentByTag("datePicker" + answer_et.getId());
        if (shown != null) shown.callback = dateSet;

        return a;
    }

    /**
     * Values 0 to 9 get a leading zero and larger ones are left as they are: 5 gives "05", 12
     * gives "12".
     */
    private String putTwoDigits(int i) {
        return (i >= 10 ? "" : "0") + i;
    }

    /**
     * For each answer id in the list that has a label on this page, keeps the label's current
     * colour as its tag and turns the label red. Ids from other pages are skipped. It needs
     * onCreateView to have run, because the map is created there.
     */
    public void makeRed(ArrayList<Integer> indexes) {
        redQuestions = indexes;
        for (Integer i : indexes) {
            if (textViewMap.containsKey(i)) {
                textViewMap.get(i).setTag(textViewMap.get(i).getCurrentTextColor());
                textViewMap.get(i).setTextColor(Color.RED);
            }
        }
    }

    /**
     * Resets every label of the page to the question colour from the config, not to the colour
     * makeRed saved. Before the view is built the map is null, and nothing happens.
     */
    public void makeBlack() {
        if (textViewMap != null) {
            for (TextView tv : textViewMap.values()) {
                tv.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
            }
        }
    }

    /**
     * Builds a text answer like type 7, except that the Value is taken straight from the answer
     * and its id is kept as the field's tag ("" when there is none).
     */
    private View createAnswerType12(Answer answer, int globalQuestNumb, boolean attached) {
        View a = inflater.inflate(R.layout.answer_type1_12, null);
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        TextView question_name = (TextView) a.findViewById(R.id.question_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);

        EditText answer_et = (EditText) a.findViewById(R.id.answer_et);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            answer_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? answer.getValue(0) : null;
        answer_et.setId(getGlobalID());
        answer_et.setTag((answerValue == null) ? "" : answerValue.getId());
        // The text is set before the watcher is added, so loading the stored text writes nothing
        // back.
        answer_et.setText((answerValue == null) ? "" : answerValue.getStringAnswer());
        answer_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (answerValue != null) {
                    answerValue.setStringAnswer(s.toString());
                    answerValue.update();
                }
            }
        });

        return a;
    }

    /**
     * Builds one radio button per Value of the answer inside a single RadioGroup. Each button
     * shows the Value's text, starts checked according to its bool answer, and stores its checked
     * state through change2_action.
     */
    private View createAnswerType8(Answer answer, int globalQuestNumb, boolean attached) {
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        View a = inflater.inflate(R.layout.answer_type1_8, null);
        TextView question_name = (TextView) a.findViewById(R.id.answer_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);
        question_name.setVisibility(answer.getQuestion().getQuestionName().equals("") ? View.GONE : View.VISIBLE);

        RadioGroup rg = (RadioGroup) a.findViewById(R.id.radios);
        rg.setId(getGlobalID());
        // An answer with no Values gets an empty group.
        if (answer.getValues() != null && answer.getValues().size() > 0) {
            for (Value value : answer.getValues()) {
                RadioButton r = (RadioButton) inflater.inflate(R.layout.radio_item2, null);
                r.setId(getGlobalID());
                r.setButtonDrawable(config.getRadioBtRes());
                rg.addView(r);
                // The state is restored before the listener is attached, so this writes nothing
                // back.
                r.setChecked(value.isBoolAnswer());
                r.setTag(value.getId());
                r.setText(value.getValue());
                r.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
                r.setTypeface(null, config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
                r.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
                r.setOnCheckedChangeListener(change2_action);
            }
        }

        return a;
    }

    /**
     * Builds the same per-Value radio group as type 8, on the answer_type1_9 layout.
     */
    private View createAnswerType9(Answer answer, int globalQuestNumb, boolean attached) {
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        View a = inflater.inflate(R.layout.answer_type1_9, null);
        TextView question_name = (TextView) a.findViewById(R.id.answer_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setText(question);
        question_name.setVisibility(answer.getQuestion().getQuestionName().equals("") ? View.GONE : View.VISIBLE);

        RadioGroup rg = (RadioGroup) a.findViewById(R.id.radios);
        rg.setId(getGlobalID());
        if (answer.getValues() != null && answer.getValues().size() > 0) {
            for (Value value : answer.getValues()) {
                float dimen = getResources().getDisplayMetrics().density * getResources().getDimension(R.dimen.radio_bt_dim);
                RadioButton r = (RadioButton) inflater.inflate(R.layout.radio_item2, null);
                r.setId(getGlobalID());
                r.setButtonDrawable(config.getRadioBtRes());
                rg.addView(r);
                r.setChecked(value.isBoolAnswer());
                r.setTag(value.getId());
                r.setText(value.getValue());
                r.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getAnswerTextConfig().getSize());
                r.setTypeface(null, config.getAnswerTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
                r.setTextColor(Color.parseColor(config.getAnswerTextConfig().getColor()));
                r.setOnCheckedChangeListener(change2_action);
            }
        }

        return a;
    }

    /**
     * Builds a spinner with a placeholder followed by 1 to 5, on the same layout as type 3. The
     * stored int is the position minus one, so "1" is 0, "5" is 4 and the placeholder is -1.
     */
    private View createAnswerType11(Answer answer, int globalQuestNumb, boolean attached) {
        String prefix = attached ? "" : ((globalQuestNumb + 1) + " ");
        String question = attached ? answer.getLabel() : prefix + answer.getQuestion().getQuestionName();
        question += (answer.isMandatory() ? " *" : "");

        View a = inflater.inflate(R.layout.answer_type1_3, null);
        TextView question_name = (TextView) a.findViewById(R.id.answer_name);
        textViewMap.put(answer.getAnswerID(), question_name);
        question_name.setText(question);
        question_name.setGravity(attached ? Gravity.RIGHT : Gravity.LEFT);
        question_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getQuestionTextConfig().getSize());
        question_name.setTextColor(Color.parseColor(config.getQuestionTextConfig().getColor()));
        question_name.setTypeface(null, config.getQuestionTextConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL);
        question_name.setVisibility(answer.getQuestion().getQuestionName().equals("") ? View.GONE : View.VISIBLE);
        Spinner sp = (Spinner) a.findViewById(R.id.spinner);
        // The id is taken before the adapter is set, unlike type 3. Either way, each spinner uses
        // one id.
        sp.setId(getGlobalID());
        String[] values = new String[]{"-Indique opção-", "1", "2", "3", "4", "5"};

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, values);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(dataAdapter);
        // Adds one more start-up selection event to skip; see num_spinners.
        num_spinners++;

        int checkedIndex = 0;
        final Value answerValue = answer.getValues() != null && answer.getValues().size() > 0 ? answer.getValue(0) : null;
        if (answer.getValues() != null && answer.getValues().size() > 0) {
            checkedIndex = answerValue.getIntValue();
        }
        // A stored 0 selects position 1, "1". With no Value, 0 is used as well, so "1" is shown.
        sp.setSelection(checkedIndex + 1);
        sp.setTag(answerValue != null ? answerValue.getId() : 0);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skip the selection events fired while the spinners are being set up
                if (num_spinners > 0) {
                    --num_spinners;
                } else {
                    if (answerValue != null) {
                        // Choosing the placeholder stores -1.
                        answerValue.setIntValue(position - 1);
                        answerValue.update();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return a;
    }

    /**
     * Pre-increments, so the first call on a page for groupIndex 0 returns 1, and for groupIndex 1
     * returns 100001.
     */
    private int getGlobalID() {
        return ++globalID;
    }

    /**
     * A dialog fragment that shows a TimePickerDialog starting at the current time, in 24-hour
     * form when the device is set that way, and passes the chosen time on to a TimeCallback.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Set by the constructor or, after the page is made again, by createAnswerType14.
         */
        private TimeCallback callback;

        /**
         * The callback is set through this constructor. The empty one leaves it null until the
         * page that is made again with the picker sets it.
         */
        public TimePickerFragment(TimeCallback callback) {
            this.callback = callback;
        }

        public TimePickerFragment() {

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * The hour arrives as 0 to 23, whatever the display format.
         */
        public void onTimeSet(TimePicker view, int hour, int minute) {
            callback.onTimeSet(hour, minute);
        }
    }

    /**
     * A dialog fragment that shows a DatePickerDialog starting at today's date and passes the
     * chosen date on to a DateCallback, with the month counted from 1.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private DateCallback callback;


        /**
         * The callback is set through this constructor. The empty one leaves it null until the
         * page that is made again with the picker sets it.
         */
        public DatePickerFragment(DateCallback callback) {
            this.callback = callback;
        }

        public DatePickerFragment() {

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar counts months from 0, and DatePickerDialog takes them the same way, so no
            // shift is needed here.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The dialog's month counts from 0, so one is added: January arrives as 0 and is
            // passed on as 1.
            callback.onDateSet(year, month + 1, day);
        }

    }

    /**
     * Receives the hour as 0 to 23, and the minute.
     */
    public interface TimeCallback {
        public void onTimeSet(int hour, int min);
    }

    /**
     * Receives the month counted from 1, as DatePickerFragment passes it.
     */
    public interface DateCallback {
        public void onDateSet(int year, int month, int day);
    }

}
