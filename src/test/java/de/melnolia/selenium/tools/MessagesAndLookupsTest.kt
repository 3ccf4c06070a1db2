/*
 * Checks the helper's message-text assertions and its plain-text and slide-menu lookups against
 * one inline page. The page holds a static message, a message that a timer changes after 700 ms,
 * and a nested menu. The per-class lifecycle lets all tests share one browser and lets the
 * non-static @AfterAll method quit it.
 */
package de.melnolia.selenium.tools

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.openqa.selenium.By

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MessagesAndLookupsTest {
    private val driver = startHeadlessChromium()
    private val seleniumHelper = SeleniumHelper(2, newScreenshotDir())

    @AfterAll
    fun quit() {
        driver.quit()
    }

    @Test
    fun messageTextIsReturnedAndAcceptedOnlyWhenEqual() {
        driver.get(dataUrl(MESSAGES_PAGE))
        val messages = driver.findElement(By.id("messages"))
        // The returned text is the element's whole text. assertMessagesContains requires it to be
        // equal, so the prefix "Save" fails even though "Saved" contains it.
        assertEquals("Saved", seleniumHelper.retrieveMessagesText(driver, messages))
        seleniumHelper.assertMessagesContains(driver, messages, "Saved")
        assertThrows(MessageTextNotContainedException::class.java) {
            seleniumHelper.assertMessagesContains(driver, messages, "Save")
        }
        // This passes as soon as one expected text equals the message. An empty set is rejected
        // with IllegalArgumentException rather than passing trivially.
        seleniumHelper.assertMessagesContainsAny(driver, messages, linkedSetOf("Other", "Saved"))
        assertThrows(MessageTextNotContainedException::class.java) {
            seleniumHelper.assertMessagesContainsAny(driver, messages, linkedSetOf("Other", "Save"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            seleniumHelper.assertMessagesContainsAny(driver, messages, emptySet())
        }
    }

    @Test
    fun messageTextAppearingLaterIsFoundOnlyWhenWaiting() {
        driver.get(dataUrl(MESSAGES_PAGE))
        // Without the waiting flag the check runs at once, while #changing still reads "Saving",
        // so it throws.
        assertThrows(MessageTextNotContainedException::class.java) {
            seleniumHelper.assertMessagesContains(driver, driver.findElement(By.id("changing")), "Saved later")
        }
        // Reloading restarts the 700 ms timer, so the waiting call below really has to wait for
        // the change.
        driver.get(dataUrl(MESSAGES_PAGE))
        seleniumHelper.assertMessagesContains(driver, driver.findElement(By.id("changing")), "Saved later", true)
    }

    @Test
    fun plainTextAndSlideMenuItemsAreFound() {
        // A text/plain data URL, with the space percent-encoded as %20.
        driver.get("data:text/plain,plain%20text")
        assertEquals("plain text", SeleniumHelper.retrievePlainText(driver))
        driver.get(dataUrl(MESSAGES_PAGE))
        val menu = driver.findElement(By.id("menu"))
        // Item 2 and its sub-item 1 resolve to the nested "item 2.1" link. The items of 2 are only
        // its own link, and the nonexistent item 3 yields an empty list rather than an exception.
        assertEquals("item 2.1", SeleniumHelper.retrieveSlideMenuItem(menu, 2, 1).text)
        assertEquals(listOf("item 2"), SeleniumHelper.retrieveSlideMenuItems(menu, 2).map { it.text })
        assertEquals(emptyList<String>(), SeleniumHelper.retrieveSlideMenuItems(menu, 3).map { it.text })
    }

    companion object {
        /**
         * The timer changes only #changing, so #messages reads "Saved" for the whole test.
         */
        const val MESSAGES_PAGE = "<!DOCTYPE html><html><head><title>messages</title></head><body>" +
                "<div id=\"messages\">Saved</div><div id=\"changing\">Saving</div>" +
                "<nav id=\"menu\"><div><div><ul><li><a href=\"#1\">item 1</a></li>" +
                "<li><a href=\"#2\">item 2</a><ul><li><a href=\"#21\">item 2.1</a></li></ul></li></ul></div></div></nav>" +
                "<script>setTimeout(function() {" +
                " document.getElementById('changing').textContent = 'Saved later'; }, 700);</script></body></html>"
    }
}
