// Stand-in for the phone's messaging program (package com.android.mms): its compose screen, which
// answers android.intent.action.LAUNCH_MSG_COMPOSE for text/plain (SMS) and text/x-vCard (MMS),
// the intents the send-contact screen's send-via list looks up, and which a group's message action
// starts by its class name. The program is not rebuilt: the screen shows nothing. TestPeopleApp
// installs it as another program, not in the app's manifest.
package com.android.mms.ui;

import android.app.Activity;

public class ComposeMessageActivity extends Activity {
}
