/*
 * Parses one line of docker's JSON output for a container and one for an image through
 * ContainerInfoJson and ImageInfoJson and checks the fields each exposes. A container's equals
 * with a String matches its Image value exactly. An image is the default only when parse is given
 * its own repository and tag joined by a colon. A line missing a key that is read (State, Tag)
 * throws NullPointerException.
 */
package eu.evverix.remotecontrol.ehc602.bems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The lines docker prints with --format json, as the BEMS code reads them. */
class DockerJsonTest {
	/**
	 * The Command value carries escaped quotes, so the parser must handle nested quoting.
	 */
	static final String CONTAINER = "{\"Command\":\"\\\"/entrypoint.sh\\\"\",\"CreatedAt\":\"2024-06-01 10:00:00 +0200 CEST\",\"ID\":\"0123456789ab\","
			+ "\"Image\":\"evverix/bems:latest\",\"Labels\":\"\",\"LocalVolumes\":\"0\",\"Mounts\":\"/home/pi/docker/host\",\"Names\":\"bems\","
			+ "\"Networks\":\"host\",\"Ports\":\"\",\"RunningFor\":\"2 hours ago\",\"Size\":\"0B\",\"State\":\"exited\",\"Status\":\"Exited (143) 5 minutes ago\"}";
	static final String IMAGE = "{\"Containers\":\"N/A\",\"CreatedAt\":\"2024-06-01 10:00:00 +0200 CEST\",\"CreatedSince\":\"3 weeks ago\",\"Digest\":\"<none>\","
			+ "\"ID\":\"51846a2f9392\",\"Repository\":\"evverix/bems\",\"SharedSize\":\"N/A\",\"Size\":\"512MB\",\"Tag\":\"latest-old\",\"UniqueSize\":\"N/A\",\"VirtualSize\":\"512MB\"}";

	@Test
	void aContainerLineGivesItsIdNameImageAndState() throws Exception {
		ContainerInfoJson c = ContainerInfoJson.parse(CONTAINER);
		assertEquals("0123456789ab bems exited Exited (143) 5 minutes ago", String.join(" ", c.getId(), c.getName(), c.getState(), c.getStatus()));
		assertTrue(c.equals("evverix/bems:latest"));
		// The same repository with a different tag does not match, so the comparison covers the
		// tag as well.
		assertFalse(c.equals("evverix/bems:latest-old"));
		assertThrows(NullPointerException.class, () -> ContainerInfoJson.parse(CONTAINER.replace("\"State\"", "\"Health\"")));
	}

	@Test
	void anImageLineIsTheDefaultImageOnlyUnderItsRepositoryAndTag() throws Exception {
		ImageInfoJson i = ImageInfoJson.parse(IMAGE, "evverix/bems:latest-old");
		// The image name is Repository and Tag joined by a colon.
		assertEquals("evverix/bems:latest-old 51846a2f9392 3 weeks ago 512MB", String.join(" ", i.getImageName(), i.getId(), i.getCreatedSince(), i.getSize()));
		assertTrue(i.isDefaultImage());
		assertFalse(ImageInfoJson.parse(IMAGE, "evverix/bems:latest").isDefaultImage());
		// Without a default name passed in, no image is the default.
		assertFalse(ImageInfoJson.parse(IMAGE).isDefaultImage());
		assertThrows(NullPointerException.class, () -> ImageInfoJson.parse(IMAGE.replace("\"Tag\"", "\"Tags\"")));
	}
}
