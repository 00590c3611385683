/*
 * SAX handler that turns survey XML into stored Survey, Group, Question, Answer and Value objects.
 * startElement and endElement send each tag to the handler of the deepest open section (values,
 * then answers, questions, groups, else survey), so a shared tag such as "name" is read for the
 * right level. An entity's start tag creates and saves the object and empties its text buffers,
 * characters fills the buffer of the open field, and the end tag parses those buffers, links the
 * object to the current parent and calls update. The SurveyItem constructor and setUrls must both
 * precede parsing, since a new survey copies from them.
 */
package pt.beware.surveys.online;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.utils.Utils;

public class SurveyParser extends DefaultHandler {

	// objects
	public Survey currentSurvey;
	/**
	 * Each current object is the one opened most recently at its level; children link to it when
	 * they close, which relies on the XML nesting each child inside its parent.
	 */
	private Group currentGroup;
	private Question currentQuestion;
	private Answer currentAnswer;
	private Value currentValue;
	/**
	 * Supplies type, dates and URLs for a new Survey; only the one-argument constructor assigns
	 * it.
	 */
	private SurveyItem item;

	// states
	private boolean in_survey_name = false;
	private boolean in_survey_show_name = false;
	private boolean in_survey_version = false;
	private boolean in_survey_date = false;
	private boolean in_survey_message = false;
	private boolean in_survey_show_message = false;
	private boolean in_survey_type = false;
	/**
	 * The section flags (groups, questions, answers, values) choose the handler in startElement
	 * and endElement; the other flags each mark one open field for characters.
	 */
	private boolean in_survey_groups = false;

	private boolean in_group_name = false;
	private boolean in_group_show_name = false;
	private boolean in_group_description = false;
	// first answer type
	private boolean in_group_answertype = false;
	// second answer type
	private boolean in_group_answertype2 = false;
	private boolean in_group_label1 = false;
	private boolean in_group_label2 = false;

	private boolean in_group_show_description = false;
	private boolean in_group_questions = false;

	private boolean in_question_norder = false;
	private boolean in_question_name = false;
	private boolean in_question_code = false;
	private boolean in_question_answers = false;

	private boolean in_answer_label = false;
	private boolean in_answer_type = false;
	private boolean in_answer_vstart = false;
	private boolean in_answer_vend = false;
	private boolean in_answer_values = false;

	private boolean in_values_string = false;
	private boolean in_answer_mandatory = false;

	// values
	private String survey_name, survey_show_name, survey_version,
			survey_message, survey_show_message, survey_date, survey_type;
	private String group_name, group_show_name, group_description,
			group_answer_type1, group_answer_type2, group_label1, group_label2, group_show_description;
	private String question_norder, question_name, question_code;
	private String answer_label, answer_type, answer_vstart, answer_vend;
	private String value_string;
	private String answer_mandatory;

	private String getURL;
	private String sendURL;
	private int surveyItemID;

	/**
	 * Gates print only; the Utils.print calls in startElement, endElement and processAsGroup log
	 * regardless of it.
	 */
	private boolean debug = false;

	public SurveyParser() {
		// default constructor
		print("Initializing parser");
	}

	public SurveyParser(SurveyItem item) {
		print("Initializing parser");
		this.item = item;
	}

	private void print(String message) {
		if (debug) {
			Utils.print(message);
		}
	}

	/**
	 * Must be called before the survey start tag: createSurvey copies surveyItemID into the new
	 * survey, and the survey's end tag writes it again.
	 */
	public void setUrls(String urlGet, String urlSend, int surveyItemID) {
		getURL = urlGet;
		sendURL = urlSend;
		this.surveyItemID = surveyItemID;
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		Utils.print("Start element " + localName);
		// Checked deepest first: inside a values section every tag, even one of an enclosing
		// level, goes to processAsValue until the values end tag clears the flag.
		if (in_answer_values) {
			processAsValue(localName, attributes, true);
		} else if (in_question_answers) {
			processAsAnswer(localName, attributes, true);
		} else if (in_group_questions) {
			processAsQuestion(localName, attributes, true);
		} else if (in_survey_groups) {
			processAsGroup(localName, attributes, true);
		} else {
			processAsSurvey(localName, attributes, true);
		}
	}

	// element ended
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		Utils.print("End element " + localName);
		if (in_answer_values) {
			processAsValue(localName, null, false);
		} else if (in_question_answers) {
			processAsAnswer(localName, null, false);
		} else if (in_group_questions) {
			processAsQuestion(localName, null, false);
		} else if (in_survey_groups) {
			processAsGroup(localName, null, false);
		} else {
			processAsSurvey(localName, null, false);
		}
	}

	private void processAsSurvey(String localName, Attributes attributes,
			boolean start) {
		if (localName.equals("survey")) {
			if (start) {
				// A missing or non-numeric id attribute makes parseInt throw
				// NumberFormatException.
				createSurvey(Integer.parseInt(attributes
						.getValue("id")));
			} else {
				// Float.parseFloat throws on an empty version buffer, so a survey without version
				// text fails the whole parse.
				currentSurvey.setVersion(Float.parseFloat(survey_version));
				// parseBoolean gives true only for "true" in any letter case; any other text,
				// including empty, gives false.
				currentSurvey.setShowName(Boolean
						.parseBoolean(survey_show_name));
				currentSurvey.setMessage(survey_message);
				currentSurvey.setShowMessage(Boolean
						.parseBoolean(survey_show_message));
				currentSurvey.setName(survey_name);
				// An absent or empty type element falls back to type 0; text "3" gives type 3.
				if (!survey_type.equals(""))
					currentSurvey.setSurveyType(Integer.parseInt(survey_type));
				else
					currentSurvey.setSurveyType(0);

				SimpleDateFormat df = new SimpleDateFormat(
						"dd-MM-yyyy HH:mm:ss");
				long dateMilis = 0;
				try {
					// The pattern expects day-month-year then 24-hour time; text that does not fit
					// leaves dateMilis at 0 and parsing goes on.
					Date date = df.parse(survey_date);
					dateMilis = date.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				currentSurvey.setSurveyDateMilis(dateMilis);
				currentSurvey.setSurveyItemID(surveyItemID);
				// The survey was already saved when its start tag was read, so this persists the
				// collected fields on that record.
				currentSurvey.update();
			}
		}

		if (localName.equals("name")) {
			in_survey_name = start;
		}

		else if (localName.equals("show_name")) {
			in_survey_show_name = start;
		}
		else if (localName.equals("version")) {
			in_survey_version = start;
		}
		else if (localName.equals("date")) {
			in_survey_date = start;
		}
		else if (localName.equals("message")) {
			in_survey_message = start;
		}
		else if (localName.equals("show_message")) {
			in_survey_show_message = start;
		}
		else if (localName.equals("type")) {
			in_survey_type = start;
		}
		else if (localName.equals("groups")) {
			// Opening groups hands every later tag to processAsGroup; the matching end tag also
			// arrives there and is cleared by that method.
			in_survey_groups = start;
		}

	}

	private void processAsGroup(String localName, Attributes attributes,
			boolean start) {
		if (localName.equals("group")) {
			if (start) {
				in_survey_groups = true;
				createGroup(Integer.parseInt(attributes
						.getValue("id")));
			} else {
				Utils.print("Saving group " + currentGroup.getID());
				// Groups link to whichever survey is current; the survey itself is only updated at
				// its own end tag, after all its groups.
				currentGroup.setSurvey(currentSurvey);
				currentGroup.setName(group_name);
				currentGroup.setShowName(Boolean.parseBoolean(group_show_name));
				currentGroup.setDescription(group_description);
				currentGroup.setLabel1(group_label1);
				currentGroup.setLabel2(group_label2);
				currentGroup.setShowDescription(Boolean
						.parseBoolean(group_show_description));
				// Both answer_type and answer_type2 must hold integer text; an empty buffer makes
				// parseInt throw and stops the parse.
				currentGroup.setAnswerType1(Integer
						.parseInt(group_answer_type1));
				currentGroup.setAnswerType2(Integer
						.parseInt(group_answer_type2));

				currentGroup.update();
			}
		}

		else if (localName.equals("name")) {
			in_group_name = start;
		}

		else if (localName.equals("show_name")) {
			in_group_show_name = start;
		}

		else if (localName.equals("description")) {
			in_group_description = start;
			
		}
		
		else if (localName.equals("label1")) {
			in_group_label1 = start;
		}
		
		else if (localName.equals("label2")) {
			in_group_label2 = start;
		}

		else if (localName.equals("show_description")) {
			in_group_show_description = start;
		}

		else if (localName.equals("questions")) {
			// Same hand-off as for groups: the questions end tag is handled by processAsQuestion,
			// which clears this flag.
			in_group_questions = start;
		}

		else if (localName.equals("groups")) {
			// The groups end tag is routed here while the flag is still set; clearing it returns
			// routing to processAsSurvey.
			in_survey_groups = false;
		}
		
		else if (localName.equals("answer_type")) {
			in_group_answertype = start;
		}
		
		else if (localName.equals("answer_type2")) {
			in_group_answertype2 = start;
		}

		

	}

	private void processAsQuestion(String localName, Attributes attributes,
			boolean start) {
		if (localName.equals("question")) {
			if (start) {
				in_group_questions = true;
				createQuestion(Integer.parseInt(attributes
						.getValue("id")));
			} else {
				currentQuestion.setGroup(currentGroup);
				currentQuestion.setQuestionCode(question_code);
				currentQuestion.setQuestionName(question_name);
				// norder must be integer text; whitespace around the number, as in " 2", also
				// makes parseInt throw.
				currentQuestion.setQuestionOrder(Integer
						.parseInt(question_norder));
				currentQuestion.update();
			}
		}

		else if (localName.equals("name")) {
			in_question_name = start;
		}

		else if (localName.equals("code")) {
			in_question_code = start;
		}

		else if (localName.equals("norder")) {
			in_question_norder = start;
		}

		else if (localName.equals("answers")) {
			in_question_answers = start;
		}
		
		else if (localName.equals("questions")) {
			in_group_questions = false;
		}
			
	}

	private void processAsAnswer(String localName, Attributes attributes,
			boolean start) {

		if (localName.equals("answer")) {
			if (start) {
				in_question_answers = true;
				createAnswer(Integer.parseInt(attributes
						.getValue("id")));
			} else {
				currentAnswer.setQuestion(currentQuestion);
				currentAnswer.setLabel(answer_label);
				// answerType, vstart and vend must each hold integer text or the parse stops with
				// NumberFormatException.
				currentAnswer.setAnswerType(Integer.parseInt(answer_type));
				currentAnswer.setVStart(Integer.parseInt(answer_vstart));
				currentAnswer.setVEnd(Integer.parseInt(answer_vend));
				
				// Empty or "0" means optional; any other text, such as "1" or "true", makes the
				// answer mandatory.
				currentAnswer.setMandatory((answer_mandatory.equals("") || answer_mandatory.equals("0")) ? false
						: true);
				currentAnswer.update();
			}
		}

		else if (localName.equals("label")) {
			in_answer_label = start;
		}

		else if (localName.equals("answerType")) {
			in_answer_type = start;
		}

		else if (localName.equals("vstart")) {
			in_answer_vstart = start;
		}

		else if (localName.equals("vend")) {
			in_answer_vend = start;
		}

		else if (localName.equals("values")) {
			// Inside values only string elements and the values end tag are acted on; any other
			// tag there is ignored.
			in_answer_values = start;
		}
		
		else if (localName.equals("answers")) {
			in_question_answers = false;
		}
		
		else if (localName.equals("isMandatory")) {
			in_answer_mandatory = start;
		}
	}

	private void processAsValue(String localName, Attributes attributes,
			boolean start) {

		// Each string element becomes its own Value linked to the current answer; an answer with
		// three strings gets three Values.
		if (localName.equals("string")) {
			if (start) {
				in_values_string = true;
				createValue();
			} else {
				currentValue.setAnswer(currentAnswer);
				currentValue.setValue(value_string);
				currentValue.update();
				in_values_string = false;
			}
		}

		else if (localName.equals("values")) {
			in_answer_values = false;
		}
	}

	/**
	 * Saves at the start tag so the survey exists before any child is read, then empties the
	 * survey buffers; characters concatenates onto them, so they must not be null.
	 */
	private void createSurvey(int id) {
		Survey s = new Survey();
		s.setType(item.getType());
		s.setStart_date(item.getStart_date());
		s.setEnd_date(item.getEnd_date());
		s.setSurveyItemID(surveyItemID);
		s.setGetURL(item.getAccess_url());
		s.setSendURL(item.getSend_url());
		s.setSurveyID(id);
		currentSurvey = s;
		s.save();

		survey_type = "";
		survey_show_message = "";
		survey_message = "";
		survey_date = "";
		survey_version = "";
		survey_show_name = "";
		survey_name = "";
		// Only printed when debug is set, yet the count query on Data still runs on every call.
		print("[SURVIMPORTTANT] creating survey. now there are " + Data.getInstance().getAllSurveys().size());
	}


	/**
	 * Uses the id attribute as the group's ID and resets all eight group buffers so a group never
	 * inherits text from the one before.
	 */
	private void createGroup(int id) {
		Group g = new Group();
		g.setID(id);
		currentGroup = g;
		g.save();

		group_show_description = "";
		group_label2 = "";
		group_label1 = "";
		group_description = "";
		group_show_name = "";
		group_name = "";
		group_answer_type1 = "";
		group_answer_type2 = "";

	}

	private void createQuestion(int id) {
		Question q = new Question();
		q.setQuestionID(id);
		currentQuestion = q;
		q.save();

		question_code = "";
		question_name = "";
		question_norder = "";

	}

	/**
	 * Clearing answer_mandatory matters: an answer without an isMandatory element then reads as
	 * optional at its end tag.
	 */
	private void createAnswer(int id) {
		Answer a = new Answer();
		a.setAnswerID(id);
		currentAnswer = a;
		a.save();

		answer_vend = "";
		answer_vstart = "";
		answer_type = "";
		answer_label = "";
		answer_mandatory = "";

	}

	/**
	 * Values carry no id attribute; the object is saved before its text arrives and updated at the
	 * string end tag.
	 */
	private void createValue() {
		Value v = new Value();
		currentValue = v;
		v.save();

		value_string = "";
	}

	// text goes to the innermost open element; deeper levels are checked first
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// One element's text may arrive in several chunks, so each is appended. Whitespace between
		// structural tags is dropped because no field flag is raised there, but whitespace inside
		// a field is kept.
		String t = new String(ch, start, length);

		if (in_values_string) {
			value_string = value_string.concat(t);
		}

		else if (in_answer_vend) {
			answer_vend = answer_vend.concat(t);
		}

		else if (in_answer_vstart) {
			answer_vstart = answer_vstart.concat(t);
		}

		else if (in_answer_type) {
			answer_type = answer_type.concat(t);
		}

		else if (in_answer_mandatory){
			answer_mandatory = answer_mandatory.concat(t);
		}

		else if (in_answer_label) {
			answer_label = answer_label.concat(t);
		}

		else if (in_question_code) {
			question_code = question_code.concat(t);
		}

		else if (in_question_name) {
			question_name = question_name.concat(t);
		}

		else if (in_question_norder) {
			question_norder = question_norder.concat(t);
		}

		else if (in_group_show_description) {
			group_show_description = group_show_description.concat(t);
		}

		else if (in_group_label2) {
			group_label2 = group_label2.concat(t);
		}

		else if (in_group_label1) {
			group_label1 = group_label1.concat(t);
		}

		else if (in_group_description) {
			group_description = group_description.concat(t);
		}

		else if (in_group_show_name) {
			group_show_name = group_show_name.concat(t);
		}

		else if (in_group_name) {
			group_name = group_name.concat(t);
		}

		else if (in_survey_type) {
			survey_type = survey_type.concat(t);
		}

		else if (in_survey_show_message) {
			survey_show_message = survey_show_message.concat(t);
		}

		else if (in_survey_message) {
			survey_message = survey_message.concat(t);
		}

		else if (in_survey_date) {
			survey_date = survey_date.concat(t);
		}

		else if (in_survey_version) {
			survey_version = survey_version.concat(t);
		}

		else if (in_survey_show_name) {
			survey_show_name = survey_show_name.concat(t);
		}

		else if (in_survey_name) {
			survey_name = survey_name.concat(t);
		}

		else if (in_group_answertype) {
			group_answer_type1 = group_answer_type1.concat(t);
		}
		
		else if (in_group_answertype2) {
			group_answer_type2 = group_answer_type2.concat(t);
		}

	}
}
