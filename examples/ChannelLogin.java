/*
 * Plays the login server: java ... examples/ChannelLogin.java <channel> [parameter ...]
 * Creates a login handle, polls it until state 1, prints the code and message and completes it.
 */
import com.privelix.channel.bean.ChannelLoginInfo;
import com.privelix.channel.servlet.ChannelService;

import java.util.Arrays;

public class ChannelLogin {
	public static void main(String[] args) throws InterruptedException {
		ChannelService service = ChannelService.getInstance();
		ChannelLoginInfo handle = service.createLoginHandle(Integer.parseInt(args[0]),
				Arrays.copyOfRange(args, 1, args.length));
		ChannelLoginInfo result = service.getLoginHandle(handle.getId());
		while (result != null && result.getState() != 1) {
			Thread.sleep(100);
			result = service.getLoginHandle(handle.getId());
		}
		if (result == null) {
			System.out.println("handle " + handle.getId() + " timed out");
			return;
		}
		System.out.println("code: " + result.getCode());
		System.out.println("message: " + result.getMessage());
		service.complete(result);
	}
}
