/*
 * Covers registration reached from the login screen. Setup opens MainActivity, follows it to
 * LoginActivity, taps the register button and opens RegisterActivity. It keeps both intents so
 * results can be handed back. fill types the whole form, can tap the agree button, and submits.
 * The tests cover a good registration followed by login, the form checks, an email already in use,
 * and the terms link with the cancel button.
 */
package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends DriverApp {
	private StubServer stub;
	private MainActivity main;
	private Intent loginIntent, registerIntent;
	private LoginActivity login;
	private RegisterActivity register;

	@Before
	public void openRegisterFromLogin() throws Exception {
		stub = fresh();
		main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		loginIntent = nextStarted();
		login = open(loginIntent);
		login.findViewById(R.id.imageButton).performClick();
		registerIntent = nextStarted();
		assertEquals(RegisterActivity.class.getName(), registerIntent.getComponent().getClassName());
		register = open(registerIntent);
	}

	/**
	 * Every call retypes all fields with the password "pass1". The agree tap happens only when
	 * asked for.
	 */
	private void fill(String email, String tel, String name, boolean agree) {
		type(register, R.id.editTextEmail, email);
		type(register, R.id.editTextPassword, "pass1");
		type(register, R.id.editTextTele, tel);
		type(register, R.id.editTextName, name);
		if (agree)
			register.findViewById(R.id.imageButtonAgree).performClick();
		register.findViewById(R.id.button).performClick();
	}

	@Test
	public void newDriverRegistersThenLogsIn() throws Exception {
		fill("ben@example.com", "98765432", "Ben", true);
		// Registration is done once the activity finishes with the register_sent toast, and the
		// stub then holds the new name.
		waitFor("the registration", register::isFinishing);
		assertEquals(string(R.string.register_sent), toast());
		assertEquals("Ben", stub.account("ben@example.com").name);

		// Hands RegisterActivity's result to LoginActivity the way Android would; login must stay
		// open afterwards.
		shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertFalse(login.isFinishing());
		type(login, R.id.editTextEmail, "ben@example.com");
		type(login, R.id.editTextPassword, "pass1");
		login.findViewById(R.id.button2).performClick();
		waitFor("login", login::isFinishing);
		// Passes login's result back to MainActivity, which then shows the fifth tab title.
		returnResult(main, loginIntent, login);
		assertTrue(texts(main.getWindow().getDecorView()).contains(string(R.string.title_section5)));
	}

	@Test
	public void formChecksStopTheRegistration() throws Exception {
		// Each check toasts at once and sends nothing, so the stub ends with no accounts. An empty
		// name and a seven-digit phone are refused first.
		fill("ben@example.com", "98765432", "", true);
		assertEquals(string(R.string.no_name), toast());
		fill("ben@example.com", "9876543", "Ben", false);
		assertEquals(string(R.string.pattern_phone_wrong), toast());
		// This third tap turns agreement off again after the first call's tap, which is why it
		// ends in read_term.
		fill("ben@example.com", "98765432", "Ben", true);
		assertEquals(string(R.string.read_term), toast());
		assertTrue(stub.accounts.isEmpty());
		assertFalse(register.isFinishing());
	}

	@Test
	public void anEmailInUseIsRefused() throws Exception {
		// The email is taken before the form is sent, so the server's refusal keeps the register
		// screen open.
		account("ben@example.com", "other", "91234567", "Other");
		fill("ben@example.com", "98765432", "Ben", true);
		waitFor("the answer", () -> string(R.string.register_used_name).equals(toast()));
		assertFalse(register.isFinishing());
	}

	@Test
	public void termsOpenAndCancelReturns() throws Exception {
		register.findViewById(R.id.buttonTerm).performClick();
		Intent terms = nextStarted();
		assertEquals(ContactUsActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals("https://cab-booking.example/terms_and_conditions.php", terms.getStringExtra("url"));
		open(terms);

		register.findViewById(R.id.button2).performClick();
		assertTrue(register.isFinishing());
		// Cancel finishes with RESULT_REGISTER_CANCEL and leaves the login screen open.
		assertEquals(RegisterActivity.RESULT_REGISTER_CANCEL, shadowOf(register).getResultCode());
		assertFalse(login.isFinishing());
	}
}
