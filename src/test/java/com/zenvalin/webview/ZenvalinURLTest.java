package com.zenvalin.webview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ZenvalinURLTest {

    @Test
    public void referrerTellsWhereALinkOpensAndLeavesTheUrl() {
        ZenvalinURL external = new ZenvalinURL("https://x.com/p?a=1%202&referrer=External&b=2#s");
        assertEquals(ZenvalinURL.REFERRER_EXTERNAL, external.getReferrer());
        assertEquals("https://x.com/p?a=1%202&b=2#s", external.toString());
        assertEquals(ZenvalinURL.REFERRER_WEBVIEW, new ZenvalinURL("http://x.com?referrer=WebView").getReferrer());
        ZenvalinURL other = new ZenvalinURL("https://x.com/p?referrer=Other");
        assertEquals(ZenvalinURL.REFERRER_NONE, other.getReferrer());
        assertEquals("https://x.com/p", other.getUri().toString());
    }

    @Test
    public void onlyWebUrlsWithAHostAndFileUrlsAreValid() {
        ZenvalinURL file = new ZenvalinURL("file:///data/assets/a.png?referrer=WebView");
        assertTrue(file.isValid() && file.isFile());
        assertFalse(new ZenvalinURL("https:///p").isValid());
        assertFalse(new ZenvalinURL("ftp://x.com/a").isValid());
        assertFalse(new ZenvalinURL("javascript:void(0)").isValid());
    }
}
