package seldera.cardiff.ac.uk.boomerang.frontend.main.help;

import seldera.cardiff.ac.uk.boomerang.R;

/**
 * Text screen with the terms of taking part.
 */
public class TermsFragment extends AboutFragment {

    @Override
    protected int getTitle() {
        return R.string.activity_title_terms;
    }

    @Override
    protected int getText() {
        return R.string.terms_text;
    }
}
