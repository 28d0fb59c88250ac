package il.co.altenia.ernmobileapp.Helpers;

import android.content.Intent;
import android.net.Uri;

public class HelperEmail {

    private static final String COMPANY_EMAIL = "info@company.example";
    private static final String JOIN_SUBJECT = "הצטרפות למימון פלוס";

    /**
     * A mailto intent to the company asking to join Funding Plus; the caller starts it.
     */
    public static Intent sendEMail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + COMPANY_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, JOIN_SUBJECT);
        return intent;
    }
}
