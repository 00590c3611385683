package pt.beware.surveys.misc;

/**
 * The type of SurveysActivity's unused "diag" field; nothing is called on it.
 */
public class LoadingDialog {
}
