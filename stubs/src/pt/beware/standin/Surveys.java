// Stand-in for the survey server (not part of the app): the surveys of stubs/data/surveys.txt as the
// survey list (JSON, or XML when asked), one survey item (XML), the survey content (the XML that
// pt.beware.surveys.online.SurveyParser reads) and the answers sent back, which it records.
package pt.beware.standin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Surveys {

    static final class Survey {
        int id, type;
        String name, start, end, version, date, message;
        final List<Group> groups = new ArrayList<>();
    }

    static final class Group {
        int id, answerType, answerType2;
        String name, description, label1, label2;
        final List<Question> questions = new ArrayList<>();
    }

    static final class Question {
        int id, order;
        String code, text;
        final List<Answer> answers = new ArrayList<>();
    }

    static final class Answer {
        int id, type, vstart, vend;
        boolean mandatory;
        String label;
        String[] values;
    }

    final List<Survey> surveys = new ArrayList<>();

    static Surveys load(Path file) throws IOException {
        Surveys s = new Surveys();
        Map<Integer, Group> groups = new LinkedHashMap<>();
        Map<Integer, Question> questions = new LinkedHashMap<>();
        for (String[] f : Network.records(file)) {
            switch (f[0]) {
                case "survey": {
                    Survey v = new Survey();
                    v.id = Integer.parseInt(f[1]);
                    v.type = Integer.parseInt(f[2]);
                    v.name = f[3];
                    v.start = f[4];
                    v.end = f[5];
                    v.version = f[6];
                    v.date = f[7];
                    v.message = f[8];
                    s.surveys.add(v);
                    break;
                }
                case "group": {
                    Group g = new Group();
                    g.id = Integer.parseInt(f[2]);
                    g.name = f[3];
                    g.description = f[4];
                    g.label1 = f[5];
                    g.label2 = f[6];
                    g.answerType = Integer.parseInt(f[7]);
                    g.answerType2 = Integer.parseInt(f[8]);
                    s.survey(Integer.parseInt(f[1])).groups.add(g);
                    groups.put(g.id, g);
                    break;
                }
                case "question": {
                    Question qn = new Question();
                    qn.id = Integer.parseInt(f[2]);
                    qn.code = f[3];
                    qn.order = Integer.parseInt(f[4]);
                    qn.text = f[5];
                    groups.get(Integer.parseInt(f[1])).questions.add(qn);
                    questions.put(qn.id, qn);
                    break;
                }
                case "answer": {
                    Answer a = new Answer();
                    a.id = Integer.parseInt(f[2]);
                    a.type = Integer.parseInt(f[3]);
                    a.mandatory = "1".equals(f[4]);
                    a.vstart = Integer.parseInt(f[5]);
                    a.vend = Integer.parseInt(f[6]);
                    a.label = f[7];
                    a.values = f[8].split(";", -1);
                    questions.get(Integer.parseInt(f[1])).answers.add(a);
                    break;
                }
                default:
                    throw new IOException("unknown record " + f[0] + " in " + file);
            }
        }
        return s;
    }

    Survey survey(int id) {
        for (Survey v : surveys) if (v.id == id) return v;
        return null;
    }

    /** Where the app fetches a survey's content: [@ida], [@dat], [@lan] and [@apv] are filled in by the app. */
    static String accessUrl(String base, Survey v) {
        return base + "?Request=[survey=true;IDSurvey=" + v.id + ";IDAsset=[@ida];Date=[@dat];Language=[@lan];APPVersion=[@apv];RFormat=XML;]";
    }

    /** Where the app sends the answers: the app puts them in place of [@suv], and every '"' becomes %22. */
    static String sendUrl(String base, Survey v) {
        return base + "?Request=[surveyanswers=true;IDSurvey=" + v.id + ";IDAsset=[@ida];Date=[@dat];Language=[@lan];APPVersion=[@apv];Answers=\"[@suv]\"]";
    }

    /** The survey list, as online2.SurveyListResponse reads it with Gson. */
    String list(String base) {
        StringBuilder b = new StringBuilder("{\"surveys\":[");
        for (Survey v : surveys) {
            b.append(v == surveys.get(0) ? "" : ",").append("{\"id\":").append(v.id).append(",\"type\":").append(v.type)
                    .append(",\"name\":").append(Xml.json(v.name)).append(",\"start_date\":").append(Xml.json(v.start))
                    .append(",\"end_date\":").append(Xml.json(v.end)).append(",\"access_url\":").append(Xml.json(accessUrl(base, v)))
                    .append(",\"send_url\":").append(Xml.json(sendUrl(base, v))).append('}');
        }
        return b.append("]}").toString();
    }

    /** The survey list as XML, the format that RFormat=XML asks for: a survey item per survey. */
    String listXml(String base) {
        Xml x = new Xml().open("surveys");
        for (Survey v : surveys) {
            x.open("survey", "id", v.id).element("type", v.type).element("name", v.name).element("stardate", v.start)
                    .element("enddate", v.end).element("access_url", accessUrl(base, v)).element("send_url", sendUrl(base, v)).close();
        }
        return x.toString();
    }

    /** One survey item (domain.SurveyItem, read with Simple XML), or null when there is no such survey. */
    String item(int id, String base) {
        Survey v = survey(id);
        if (v == null) return null;
        return new Xml().open("survey", "id", v.id).element("type", v.type).element("name", v.name).element("stardate", v.start)
                .element("enddate", v.end).element("access_url", accessUrl(base, v)).element("send_url", sendUrl(base, v)).toString();
    }

    /** A survey's content as SurveyParser reads it, or null when there is no such survey. */
    String content(int id) {
        Survey v = survey(id);
        if (v == null) return null;
        Xml x = new Xml().open("survey", "id", v.id).element("name", v.name).element("show_name", true).element("version", v.version)
                .element("date", v.date).element("message", v.message).element("show_message", !v.message.isEmpty())
                .element("type", v.type).open("groups");
        for (Group g : v.groups) {
            x.open("group", "id", g.id).element("name", g.name).element("show_name", !g.name.isEmpty()).element("description", g.description)
                    .element("label1", g.label1).element("label2", g.label2).element("show_description", !g.description.isEmpty())
                    .element("answer_type", g.answerType).element("answer_type2", g.answerType2).open("questions");
            for (Question qn : g.questions) {
                x.open("question", "id", qn.id).element("name", qn.text).element("code", qn.code).element("norder", qn.order).open("answers");
                for (Answer a : qn.answers) {
                    x.open("answer", "id", a.id).element("label", a.label).element("answerType", a.type).element("vstart", a.vstart)
                            .element("vend", a.vend).element("isMandatory", a.mandatory ? 1 : 0).open("values");
                    for (String value : a.values) x.element("string", value);
                    x.close().close();
                }
                x.close().close();
            }
            x.close().close();
        }
        return x.toString();
    }

    /**
     * Reads the answers of a submission. Once decoded, Answers holds, for each question,
     * {group}":"{question}":"Answer=[{answer}":"{value}"|"{answer}":"{value}]";"
     */
    static StandInServer.Submission submission(Map<String, String> q, String request) {
        Map<Integer, String> answers = new LinkedHashMap<>();
        Map<Integer, String> questions = new LinkedHashMap<>();
        String all = q.getOrDefault("Answers", "");
        if (all.startsWith("\"")) all = all.substring(1);
        if (all.endsWith("]")) all = all.substring(0, all.length() - 1);
        if (all.endsWith("\"")) all = all.substring(0, all.length() - 1);
        for (String question : all.split("]\";\"")) {
            int open = question.indexOf("Answer=[");
            if (open < 0) continue;
            String[] ids = question.substring(0, open).split("\":\"");
            for (String answer : question.substring(open + 8).split("\"\\|\"")) {
                int sep = answer.indexOf("\":\"");
                if (sep < 0) continue;
                int answerId = Integer.parseInt(answer.substring(0, sep));
                answers.put(answerId, answer.substring(sep + 3));
                questions.put(answerId, ids[0] + "/" + (ids.length > 1 ? ids[1] : ""));
            }
        }
        return new StandInServer.Submission(q, request, answers, questions);
    }

    /** The reply to a submission (any 2xx body is accepted by the app; this is the older reply form). */
    static String submitted(boolean ok) {
        return new Xml().open("Response").element("result", ok).open("setings").element("restart", false).close()
                .element("errorcode", ok ? 0 : 1).element("errormessage", ok ? "" : "unknown survey").toString();
    }
}
