/*
 * Translates three-letter city codes to localized display names and back. A static initializer
 * fills map from each code to a string resource id. getCityName resolves a code through that map
 * and App.self's getString, and getCityCode answers the reverse question through reverseMap, which
 * it builds from the same map the first time it is called. Both lookups fall back to returning
 * their argument unchanged, so callers always get a string and unknown values pass through
 * untouched.
 */
package app.project.models;

import app.project.App;
import app.project.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CityCode
{
    /**
     * Maps each code to a string resource id. Keys are stored in upper case and getCityName
     * upper-cases its argument before lookup, so a key added here in lower or mixed case could
     * never be found. Being public and static, it is shared by every caller and is also read by
     * getCityCode.
     */
    public static HashMap<String, Integer> map;
    /**
     * Maps each localized name back to its code. It stays null until the first getCityCode call
     * fills it and is never rebuilt afterward, so it keeps the names resolved under the resources
     * current at that moment.
     */
    public static HashMap<String, String> reverseMap;

    /**
     * Runs once when the class is first used, so map is complete before either lookup method can
     * read it.
     */
    static
    {
        map = new HashMap<String, Integer>();

        // Each put pairs a code with the resource id of its display name; putting the same key
        // twice would keep only the later id.
        map.put("ZZA", R.string.app_city_zza);
        map.put("ZZB", R.string.app_city_zzb);
        map.put("ZZC", R.string.app_city_zzc);
        map.put("ZZD", R.string.app_city_zzd);
        map.put("ZZE", R.string.app_city_zze);
        map.put("ZZF", R.string.app_city_zzf);
        map.put("ZZG", R.string.app_city_zzg);
        map.put("ZZH", R.string.app_city_zzh);
        map.put("ZZI", R.string.app_city_zzi);
        // The lookups do not depend on the order of entries, because HashMap ignores insertion
        // order, so new codes can be added anywhere in this block.
        map.put("BOS", R.string.app_city_bos);
        map.put("CHS", R.string.app_city_chs);
        map.put("CHI", R.string.app_city_chi);
        map.put("HAV", R.string.app_city_hav);
        map.put("HNL", R.string.app_city_hnl);
        map.put("LVS", R.string.app_city_lvs);
        map.put("MIA", R.string.app_city_mia);
        map.put("YMQ", R.string.app_city_ymq);
        map.put("APC", R.string.app_city_apc);
        map.put("MSY", R.string.app_city_msy);
        map.put("NYC", R.string.app_city_nyc);
        map.put("ORL", R.string.app_city_orl);
        map.put("PHL", R.string.app_city_phl);
        map.put("PTJ", R.string.app_city_ptj);
        map.put("PVD", R.string.app_city_pvd);
        map.put("SAT", R.string.app_city_sat);
        map.put("SFO", R.string.app_city_sfo);
        map.put("SJC", R.string.app_city_sjc);
        map.put("SAV", R.string.app_city_sav);
        map.put("SEA", R.string.app_city_sea);
        map.put("YTO", R.string.app_city_yto);
        map.put("YVR", R.string.app_city_yvr);
        map.put("WAS", R.string.app_city_was);
        map.put("MEL", R.string.app_city_mel);
        map.put("SYD", R.string.app_city_syd);
        map.put("BKK", R.string.app_city_bkk);
        map.put("BJS", R.string.app_city_bjs);
        map.put("SGN", R.string.app_city_sgn);
        map.put("HKG", R.string.app_city_hkg);
        map.put("SHA", R.string.app_city_sha);
        map.put("TYO", R.string.app_city_tyo);
        map.put("BUE", R.string.app_city_bue);
        map.put("GUA", R.string.app_city_gua);
        map.put("GRX", R.string.app_city_grx);
        map.put("MVE", R.string.app_city_mve);
        map.put("RIO", R.string.app_city_rio);
        map.put("SCL", R.string.app_city_scl);
        map.put("CBG", R.string.app_city_cbg);
        map.put("CEG", R.string.app_city_ceg);
        map.put("GIB", R.string.app_city_gib);
        map.put("IST", R.string.app_city_ist);
        map.put("JRS", R.string.app_city_jrs);
        map.put("OYK", R.string.app_city_oyk);
        map.put("OXF", R.string.app_city_oxf);
        map.put("KBR", R.string.app_city_kbr);
        map.put("SPU", R.string.app_city_spu);
        map.put("TLV", R.string.app_city_tlv);
        map.put("TUF", R.string.app_city_tuf);
        map.put("CAI", R.string.app_city_cai);
        map.put("CPT", R.string.app_city_cpt);
        map.put("CAS", R.string.app_city_cas);
        map.put("DXB", R.string.app_city_dxb);
        map.put("ABZ", R.string.app_city_abz);
        map.put("ACE", R.string.app_city_ace);
        map.put("AGP", R.string.app_city_agp);
        map.put("ALC", R.string.app_city_alc);
        map.put("AMS", R.string.app_city_ams);
        map.put("ATH", R.string.app_city_ath);
        map.put("BBU", R.string.app_city_bbu);
        map.put("BCN", R.string.app_city_bcn);
        map.put("BEG", R.string.app_city_beg);
        map.put("BER", R.string.app_city_ber);
        map.put("BFS", R.string.app_city_bfs);
        map.put("BGO", R.string.app_city_bgo);
        map.put("BHX", R.string.app_city_bhx);
        map.put("BIO", R.string.app_city_bio);
        map.put("BLL", R.string.app_city_bll);
        map.put("BLQ", R.string.app_city_blq);
        map.put("BMA", R.string.app_city_bma);
        map.put("BOD", R.string.app_city_bod);
        map.put("BOO", R.string.app_city_boo);
        map.put("BRE", R.string.app_city_bre);
        map.put("BRI", R.string.app_city_bri);
        map.put("BRS", R.string.app_city_brs);
        map.put("BRU", R.string.app_city_bru);
        map.put("BSL", R.string.app_city_bsl);
        map.put("BTS", R.string.app_city_bts);
        map.put("BUD", R.string.app_city_bud);
        map.put("CAG", R.string.app_city_cag);
        map.put("CGN", R.string.app_city_cgn);
        map.put("CPH", R.string.app_city_cph);
        map.put("CRL", R.string.app_city_crl);
        map.put("CTA", R.string.app_city_cta);
        map.put("CWL", R.string.app_city_cwl);
        map.put("DME", R.string.app_city_dme);
        map.put("DRS", R.string.app_city_drs);
        map.put("DTM", R.string.app_city_dtm);
        map.put("DUB", R.string.app_city_dub);
        map.put("DUS", R.string.app_city_dus);
        map.put("EDI", R.string.app_city_edi);
        map.put("EVN", R.string.app_city_evn);
        map.put("FAO", R.string.app_city_fao);
        map.put("FLR", R.string.app_city_flr);
        map.put("FMO", R.string.app_city_fmo);
        map.put("FNC", R.string.app_city_fnc);
        map.put("FRA", R.string.app_city_fra);
        map.put("FUE", R.string.app_city_fue);
        map.put("GDN", R.string.app_city_gdn);
        map.put("GLA", R.string.app_city_gla);
        map.put("GOT", R.string.app_city_got);
        map.put("GRO", R.string.app_city_gro);
        map.put("GVA", R.string.app_city_gva);
        map.put("GYD", R.string.app_city_gyd);
        map.put("HAJ", R.string.app_city_haj);
        map.put("HAM", R.string.app_city_ham);
        map.put("HEL", R.string.app_city_hel);
        map.put("HER", R.string.app_city_her);
        map.put("HHN", R.string.app_city_hhn);
        map.put("IBZ", R.string.app_city_ibz);
        map.put("JER", R.string.app_city_jer);
        map.put("KBP", R.string.app_city_kbp);
        map.put("KEF", R.string.app_city_kef);
        map.put("KGD", R.string.app_city_kgd);
        map.put("KRK", R.string.app_city_krk);
        map.put("KRR", R.string.app_city_krr);
        map.put("KTW", R.string.app_city_ktw);
        map.put("KUF", R.string.app_city_kuf);
        map.put("LBA", R.string.app_city_lba);
        map.put("LED", R.string.app_city_led);
        map.put("LEJ", R.string.app_city_lej);
        map.put("LIN", R.string.app_city_lin);
        map.put("LIS", R.string.app_city_lis);
        map.put("LJU", R.string.app_city_lju);
        map.put("LON", R.string.app_city_lon);
        map.put("LPA", R.string.app_city_lpa);
        map.put("LPL", R.string.app_city_lpl);
        map.put("LUX", R.string.app_city_lux);
        map.put("LYS", R.string.app_city_lys);
        map.put("MAD", R.string.app_city_mad);
        map.put("MAH", R.string.app_city_mah);
        map.put("MAN", R.string.app_city_man);
        map.put("MCM", R.string.app_city_mcm);
        map.put("MJV", R.string.app_city_mjv);
        map.put("MRS", R.string.app_city_mrs);
        map.put("MUC", R.string.app_city_muc);
        map.put("NAP", R.string.app_city_nap);
        map.put("NCE", R.string.app_city_nce);
        map.put("NCL", R.string.app_city_ncl);
        map.put("NTE", R.string.app_city_nte);
        map.put("NUE", R.string.app_city_nue);
        map.put("OLB", R.string.app_city_olb);
        map.put("OPO", R.string.app_city_opo);
        map.put("ORK", R.string.app_city_ork);
        map.put("OSL", R.string.app_city_osl);
        map.put("PAR", R.string.app_city_par);
        map.put("PMI", R.string.app_city_pmi);
        map.put("PMO", R.string.app_city_pmo);
        map.put("PRG", R.string.app_city_prg);
        map.put("PRA", R.string.app_city_pra);
        map.put("PSA", R.string.app_city_psa);
        map.put("RHO", R.string.app_city_rho);
        map.put("RIX", R.string.app_city_rix);
        map.put("ROM", R.string.app_city_rom);
        map.put("ROV", R.string.app_city_rov);
        map.put("SIP", R.string.app_city_sip);
        map.put("SKG", R.string.app_city_skg);
        map.put("SNN", R.string.app_city_snn);
        map.put("SOF", R.string.app_city_sof);
        map.put("SOU", R.string.app_city_sou);
        map.put("SPC", R.string.app_city_spc);
        map.put("STR", R.string.app_city_str);
        map.put("SVG", R.string.app_city_svg);
        map.put("SVQ", R.string.app_city_svq);
        map.put("SXB", R.string.app_city_sxb);
        map.put("TFN", R.string.app_city_tfn);
        map.put("TIA", R.string.app_city_tia);
        map.put("TLL", R.string.app_city_tll);
        map.put("TLS", R.string.app_city_tls);
        map.put("TOS", R.string.app_city_tos);
        map.put("TRD", R.string.app_city_trd);
        map.put("TRN", R.string.app_city_trn);
        map.put("TSR", R.string.app_city_tsr);
        map.put("VCE", R.string.app_city_vce);
        map.put("VIE", R.string.app_city_vie);
        map.put("VLC", R.string.app_city_vlc);
        map.put("VNO", R.string.app_city_vno);
        map.put("VRN", R.string.app_city_vrn);
        map.put("WAW", R.string.app_city_waw);
        map.put("WRO", R.string.app_city_wro);
        map.put("ZAG", R.string.app_city_zag);
        map.put("ZRH", R.string.app_city_zrh);
    }

    /**
     * Returns the display name for a code, matched case-insensitively, or the code itself when it
     * is unknown. The argument must not be null, since it is upper-cased before any check.
     */
    public static String getCityName(String code)
    {
        // Locale.US keeps the upper-casing independent of the device language; under some locales,
        // such as Turkish, a lowercase i would otherwise become a dotted capital and miss its key.
        // For example, "nyc" becomes "NYC" and finds R.string.app_city_nyc.
        Integer resId = map.get(code.toUpperCase(Locale.US));
        // A miss yields null here, and the raw argument is returned in its original case, so "xyz"
        // comes back as "xyz", not "XYZ".
        return resId != null ? App.self.getString(resId) : code;
    }

    /**
     * Returns the code whose localized name equals the argument exactly, case included, or the
     * argument itself when no name matches; it is the inverse of getCityName for known codes.
     */
    public static String getCityCode(String name)
    {
        // The cost of resolving every resource string is paid only on the first reverse lookup.
        if (reverseMap == null)
        {
            reverseMap = new HashMap<String, String>();

            // If two codes share the same display name, the one visited later in HashMap iteration
            // order wins, and that order is unspecified.
            for (Map.Entry<String, Integer> entry : map.entrySet())
                reverseMap.put(App.self.getString(entry.getValue()), entry.getKey());
        }

        // Unknown names pass through unchanged, so getCityCode(getCityName(c)) returns c for a
        // known upper-case code with a unique name, and returns c as given for an unknown one.
        return reverseMap.containsKey(name) ? reverseMap.get(name) : name;
    }
}
