/*
 * Text box that always carries OK and Cancel commands, reported to the listener passed in;
 * configure reuses one box for another prompt without adding commands again.
 */
package taldazo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;

public final class OkCancelTextBox extends TextBox{
	public Command okCommand = new Command("确定", Command.OK, 1);
	public Command cancelCommand = new Command("取消", Command.ITEM, 1);
    public OkCancelTextBox(String title, String txt,
                           int maxsize, int constraints, CommandListener listener) {
        super(title, txt, maxsize, constraints);
        this.setCommandListener(listener);
        this.addCommand(okCommand);this.addCommand(cancelCommand);
    }
    public final void configure(String title, String txt, int maxsize, int constraints) {
        // Size and constraints go first, since TextBox.setString throws when the text breaks the
        // current ones.
        this.setMaxSize(maxsize);this.setConstraints(constraints);
        this.setTitle(title);this.setString(txt);
    }
}
