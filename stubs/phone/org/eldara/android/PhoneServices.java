package org.eldara.android;

import android.net.IConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.IInterface;
import android.os.PersistableBundle;

import com.android.internal.telephony.ICarrierConfigLoader;
import com.android.internal.telephony.IPhoneSubInfo;
import com.android.internal.telephony.ISub;
import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's system services that the root helper reaches through ServiceManager
 * (isub, iphonesubinfo, phone, connectivity, carrier_config), each answering by method name and
 * recording its calls; and, through main, for the phone's app_process (stubs/bin/app_process):
 * it runs the named class under Robolectric with these services in place. The IMS network's
 * interface is rmnet_ims0, or what the file ims_iface in $ELDARA_PHONE_STATE (default
 * /tmp/eldara-phone) names, so that it can move.
 */
public final class PhoneServices {
    static final Path STATE = Path.of(System.getenv().getOrDefault("ELDARA_PHONE_STATE", "/tmp/eldara-phone"));
    /** The carrier config overlay that carrier_config was last given. */
    static PersistableBundle overrides;

    final List<String> calls = new ArrayList<>();

    <T extends IInterface> PhoneServices(String name, Class<T> iface, Map<String, Function<Object[], Object>> answers) {
        Object impl = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (p, m, args) -> {
            synchronized (calls) {
                calls.add(m.getName());
            }
            Function<Object[], Object> a = answers.get(m.getName());
            if (a != null)
                return a.apply(args);
            Class<?> r = m.getReturnType();
            return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
        });
        ShadowServiceManager.addBinderService(name, iface, iface.cast(impl));
    }

    static String imsIface() {
        try {
            return Files.readString(STATE.resolve("ims_iface")).trim();
        } catch (Exception e) {
            return "rmnet_ims0";
        }
    }

    /** Puts the phone's services in place: its SIM, modem, serving cell and IMS network. */
    static void install() {
        new PhoneServices("isub", ISub.class, Map.of("getDefaultVoiceSubId", a -> 1, "getSlotIndex", a -> 0));
        new PhoneServices("iphonesubinfo", IPhoneSubInfo.class, Map.of(
            "getSubscriberIdForSubscriber", a -> "001010123456789",
            "getLine1NumberForSubscriber", a -> "+15550100123",
            "getIccSimChallengeResponse", a -> SimCard.answer((int) a[1], (String) a[3])));
        new PhoneServices("phone", ITelephony.class, Map.of(
            "getImeiForSlot", a -> "353490069873319",
            "getAllCellInfo", a -> List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("001").setMnc("01")
                    .setTac(0x1A2B).setCi(0x12345).build()).build())));
        new PhoneServices("carrier_config", ICarrierConfigLoader.class, Map.of("overrideConfig", a -> {
            overrides = (PersistableBundle) a[1];
            return null;
        }));
        Network internet = ShadowNetwork.newInstance(1), ims = ShadowNetwork.newInstance(2);
        new PhoneServices("connectivity", IConnectivityManager.class, Map.of(
            "getAllNetworks", a -> new Network[] {internet, ims},
            "getNetworkCapabilities", a -> new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(ims.equals(a[0]) ? NetworkCapabilities.NET_CAPABILITY_IMS
                    : NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            "getLinkProperties", a -> ims.equals(a[0]) ? imsLink() : null));
    }

    private static LinkProperties imsLink() {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(imsIface());
        lp.addLinkAddress(new LinkAddress("fd00:976a::2/64"));
        try {
            lp.setPcscfServers(List.of(InetAddress.getByName("fd00:976a::9")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return lp;
    }

    /** app_process: runs the class named last among the arguments, as the phone would. */
    public static void main(String[] args) {
        System.setProperty("eldara.app_process.class", args[args.length - 1]);
        System.exit(new JUnitCore().run(Run.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void run() throws Exception {
            install();
            Class.forName(System.getProperty("eldara.app_process.class"))
                .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }
}
