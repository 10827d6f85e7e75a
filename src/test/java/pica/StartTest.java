/*
 * Checks the MIDlet's first screens on a single start, in name order: the splash gives way to the
 * login form on a key press, the text table is loaded when no locale is set, and the login form
 * rejects a bad account or password with an alert.
 */
package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.InfoForm;
import unnamed.LoginForm;
import unnamed.SplashCanvas;

/** Jobs 1 to 3: splash, language, login form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void job1SplashGivesWayToTheLoginFormOnAKey() {
        // job1 runs first by name, so no key has been pressed yet, and the later tests need the
        // form it leads to.
        assertTrue(current() instanceof SplashCanvas);
        press(Canvas.KEY_NUM5);
        await(() -> current() == Pica.mainScreen);
    }

    @Test
    public void job2WithoutALocaleTheTextComesFromChinaTxt() {
        // With no locale, the text is read from china.txt, which gives 166 strings, and index 22
        // is the form title.
        assertEquals("/res/china.txt", Pica.resourcePath);
        assertEquals(166, Pica.strings.length);
        assertEquals(Pica.strings[22], Pica.mainScreen.getTitle());
    }

    @Test
    public void job3LoginFormChecksTheAccountAndPassword() throws Exception {
        LoginForm form = Pica.mainScreen;
        // With the default domain, a slash in the account gives alert 45 and an empty account
        // gives alert 36.
        form.accountField.setString("bad/name");
        form.passwordField.setString("x");
        command(Pica.strings[33]);
        awaitAlert(Pica.strings[45]);
        form.accountField.setString("");
        command(Pica.strings[33]);
        awaitAlert(Pica.strings[36]);
        // With domain index 2, bob@ plus 49 letters (53 characters) gets alert 45, while plain bob
        // gets alert 37.
        LoginForm.domainChoice.setSelectedIndex(2, true);
        form.itemStateChanged(LoginForm.domainChoice);
        form.accountField.setString("bob@" + "h".repeat(49));
        form.passwordField.setString("x");
        command(Pica.strings[33]);
        awaitAlert(Pica.strings[45]);
        form.accountField.setString("bob");
        command(Pica.strings[33]);
        awaitAlert(Pica.strings[37]);
        assertSame(form, current());
        // Command 32 opens an InfoForm under the same title, and command 0 returns to this form.
        command(Pica.strings[32]);
        await(() -> current() instanceof InfoForm && current().getTitle().equals(Pica.strings[32]));
        command(Pica.strings[0]);
        await(() -> current() == form);
    }
}
