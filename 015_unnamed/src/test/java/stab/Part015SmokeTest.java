package stab;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

public class Part015SmokeTest {
    @Test
    public void plays() throws Exception {
        Stab.launch();
        Phone.key(Stab.RIGHT_SOFT);
        Stab.newCampaign();
        Object engine = Stab.skipBriefing();
        int d = Stab.i(engine, "distance");
        Thread.sleep(1000);
        assertTrue(Stab.i(engine, "distance") > d);
    }
}
