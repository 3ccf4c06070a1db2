// Stand-in for the library de.melnolia.jsf.validation.service, which can't be had here: only
// what SeleniumHelper calls, handing the validation on to the Nu HTML validator.
package de.melnolia.jsf.validation.service

import com.natpryce.hamkrest.Matcher
import com.natpryce.hamkrest.equalTo
import com.natpryce.hamkrest.has

/**
 * Matches a [ValidatorMessage] whose text equals `text`.
 */
class MessageValidatorMessageMatcher(text: String) : Matcher<ValidatorMessage> by has(
        ValidatorMessage::text,
        equalTo(text))
