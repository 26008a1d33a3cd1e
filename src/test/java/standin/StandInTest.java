package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first-commit job run through the stand-in server exactly as the runner runs it. */
public class StandInTest {
	@Test
	public void clearFaultMemoryPositiveThenNegative() throws Exception {
		Link link = Jobs.link("kwp_clear.xml");

		Result ok = Jobs.result(Jobs.run(link, "JobErrorMemClear"));
		assertEquals("yes", Jobs.value(ok, "success"));
		assertFalse(ok.hasError());

		Result refused = Jobs.result(Jobs.run(link, "JobErrorMemClear"));
		assertEquals("no", Jobs.value(refused, "success"));
		assertTrue(refused.hasError());
		assertEquals(0x1422, refused.getError().getVendorCode());
		assertEquals("-> 14 FF 00", link.trace.get(1));
	}
}
