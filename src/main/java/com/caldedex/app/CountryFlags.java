/*
 * Maps two-letter uppercase codes to flag drawable resource ids. The table is built once in a
 * static initializer and read through getFlagResource. A lookup has three outcomes: a drawable id,
 * 0 for a code listed without a flag, or null for a code not in the table, so callers must check
 * for both 0 and null before using the result as a resource. Several codes share one drawable, and
 * nothing writes to the table after class initialization.
 */
package com.caldedex.app;

import com.caldedex.app.media.pro.R;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and the class holds no per-instance state, so callers use it without
 * creating an instance.
 */
public class CountryFlags {

    /**
     * Keys are exact uppercase strings and values are Integer resource ids from R.drawable, or 0.
     * The map is private and only the static block writes to it, so its contents stay fixed for
     * the life of the class.
     */
    private static Map<String, Integer> flagsByCode;

    // A value of 0 marks a code without a flag drawable.
    static {

        // A plain HashMap keeps no insertion order, so the alphabetical order of the puts below
        // only helps reading. A key put twice would quietly keep the later value and drop the
        // earlier one.
        flagsByCode = new HashMap<>();

        // Keys need not be two letters: "A1" and "A2" are matched by exact string equality like
        // any other key.
        flagsByCode.put("A1", R.drawable._stock_proxy);
        flagsByCode.put("A2", R.drawable._satelite);
        // A code may point at another code's drawable. This key, "GB" and "PN" all resolve to the
        // same ic_flag_of_the_united_kingdom_svg id, so a caller cannot tell these codes apart by
        // comparing the returned ids.
        flagsByCode.put("AC", R.drawable.ic_flag_of_the_united_kingdom_svg);
        flagsByCode.put("AD", R.drawable.ic_flag_of_andorra_svg);
        flagsByCode.put("AE", R.drawable.ic_flag_of_the_united_arab_emirates_svg);
        flagsByCode.put("AF", R.drawable.ic_flag_of_afghanistan_svg);
        flagsByCode.put("AG", R.drawable.ic_flag_of_antigua_and_barbuda_svg);
        flagsByCode.put("AI", R.drawable.ic_flag_of_anguilla_svg);
        flagsByCode.put("AL", R.drawable.ic_flag_of_albania_svg);
        flagsByCode.put("AM", R.drawable.ic_flag_of_armenia_svg);
        flagsByCode.put("AN", R.drawable.ic_flag_of_the_netherlands_antilles_svg);
        flagsByCode.put("AO", R.drawable.ic_flag_of_angola_svg);
        flagsByCode.put("AP", R.drawable._asian);
        // Storing 0 instead of leaving the key out makes getFlagResource return 0 rather than null
        // for this code. Android never assigns 0 as a resource id, so the marker cannot collide
        // with a real drawable.
        flagsByCode.put("AQ", 0);
        flagsByCode.put("AR", R.drawable.ic_flag_of_argentina_svg);
        flagsByCode.put("AS", R.drawable.ic_flag_of_american_samoa_svg);
        flagsByCode.put("AT", R.drawable.ic_flag_of_austria_svg);
        flagsByCode.put("AU", R.drawable.ic_flag_of_australia_svg);
        flagsByCode.put("AW", R.drawable.ic_flag_of_aruba_svg);
        flagsByCode.put("AX", 0);
        flagsByCode.put("AZ", R.drawable.ic_flag_of_azerbaijan_svg);
        flagsByCode.put("BA", R.drawable.ic_flag_of_bosnia_and_herzegovina_svg);
        flagsByCode.put("BB", R.drawable.ic_flag_of_barbados_svg);
        flagsByCode.put("BD", R.drawable.ic_flag_of_bangladesh_svg);
        flagsByCode.put("BE", R.drawable.ic_flag_of_belgium_28civil29_svg);
        flagsByCode.put("BF", R.drawable.ic_flag_of_burkina_faso_svg);
        flagsByCode.put("BG", R.drawable.ic_flag_of_bulgaria_svg);
        flagsByCode.put("BH", R.drawable.ic_flag_of_bahrain_svg);
        flagsByCode.put("BI", R.drawable.ic_flag_of_burundi_svg);
        flagsByCode.put("BJ", R.drawable.ic_flag_of_benin_svg);
        flagsByCode.put("BM", R.drawable.ic_flag_of_bermuda_svg);
        flagsByCode.put("BN", R.drawable.ic_flag_of_brunei_svg);
        flagsByCode.put("BO", R.drawable.ic_flag_of_bolivia_svg);
        flagsByCode.put("BR", R.drawable.ic_flag_of_brazil_svg);
        flagsByCode.put("BS", R.drawable.ic_flag_of_the_bahamas_svg);
        flagsByCode.put("BT", R.drawable.ic_flag_of_bhutan_svg);
        flagsByCode.put("BV", 0);
        flagsByCode.put("BW", R.drawable.ic_flag_of_botswana_svg);
        flagsByCode.put("BY", R.drawable.ic_flag_of_belarus_svg);
        flagsByCode.put("BZ", R.drawable.ic_flag_of_belize_svg);
        flagsByCode.put("CA", R.drawable.ic_flag_of_canada_svg);
        flagsByCode.put("CC", 0);
        flagsByCode.put("CD", R.drawable.ic_flag_of_the_democratic_republic_of_the_congo_svg);
        flagsByCode.put("CF", R.drawable.ic_flag_of_the_central_african_republic_svg);
        flagsByCode.put("CG", R.drawable.ic_flag_of_the_republic_of_the_congo_svg);
        flagsByCode.put("CH", R.drawable.ic_flag_of_switzerland_svg);
        flagsByCode.put("CI", R.drawable.ic_flag_of_cote_d_27ivoire_svg);
        flagsByCode.put("CK", R.drawable.ic_flag_of_the_cook_islands_svg);
        flagsByCode.put("CL", R.drawable.ic_flag_of_chile_svg);
        flagsByCode.put("CM", R.drawable.ic_flag_of_cameroon_svg);
        flagsByCode.put("CN", R.drawable.ic_flag_of_the_people_27s_republic_of_china_svg);
        flagsByCode.put("CO", R.drawable.ic_flag_of_colombia_svg);
        flagsByCode.put("CR", R.drawable.ic_flag_of_costa_rica_svg);
        flagsByCode.put("CU", R.drawable.ic_flag_of_cuba_svg);
        flagsByCode.put("CV", R.drawable.ic_flag_of_cape_verde_svg);
        flagsByCode.put("CX", 0);
        flagsByCode.put("CY", R.drawable.ic_flag_of_cyprus_svg);
        flagsByCode.put("CZ", R.drawable.ic_flag_of_the_czech_republic_svg);
        flagsByCode.put("DE", R.drawable.ic_flag_of_germany_svg);
        flagsByCode.put("DJ", R.drawable.ic_flag_of_djibouti_svg);
        flagsByCode.put("DK", R.drawable.ic_flag_of_denmark_svg);
        flagsByCode.put("DM", R.drawable.ic_flag_of_dominica_svg);
        flagsByCode.put("DO", R.drawable.ic_flag_of_the_dominican_republic_svg);
        flagsByCode.put("DZ", R.drawable.ic_flag_of_algeria_svg);
        flagsByCode.put("EC", R.drawable.ic_flag_of_ecuador_svg);
        flagsByCode.put("EE", R.drawable.ic_flag_of_estonia_svg);
        flagsByCode.put("EG", R.drawable.ic_flag_of_egypt_svg);
        flagsByCode.put("EH", 0);
        flagsByCode.put("ER", R.drawable.ic_flag_of_eritrea_svg);
        flagsByCode.put("ES", R.drawable.ic_flag_of_spain_svg);
        flagsByCode.put("ET", R.drawable.ic_flag_of_ethiopia_svg);
        flagsByCode.put("EU", R.drawable.ic_flag_of_europe_svg);
        flagsByCode.put("FI", R.drawable.ic_flag_of_finland_svg);
        flagsByCode.put("FJ", R.drawable.ic_flag_of_fiji_svg);
        flagsByCode.put("FK", R.drawable.ic_flag_of_the_falkland_islands_svg);
        flagsByCode.put("FM", R.drawable.ic_flag_of_micronesia_svg);
        flagsByCode.put("FO", R.drawable.ic_flag_of_the_faroe_islands_svg);
        flagsByCode.put("FR", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("GA", R.drawable.ic_flag_of_gabon_svg);
        flagsByCode.put("GB", R.drawable.ic_flag_of_the_united_kingdom_svg);
        flagsByCode.put("GD", R.drawable.ic_flag_of_grenada_svg);
        flagsByCode.put("GE", R.drawable.ic_flag_of_georgia_svg);
        // This entry and GP, MQ, NC, PM, RE, TF, WF and YT all reuse FR's drawable. Changing the
        // drawable for one of them leaves the others on the old one.
        flagsByCode.put("GF", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("GG", 0);
        flagsByCode.put("GH", R.drawable.ic_flag_of_ghana_svg);
        flagsByCode.put("GI", R.drawable.ic_flag_of_gibraltar_svg);
        flagsByCode.put("GL", R.drawable.ic_flag_of_greenland_svg);
        flagsByCode.put("GM", R.drawable.ic_flag_of_the_gambia_svg);
        flagsByCode.put("GN", R.drawable.ic_flag_of_guinea_svg);
        flagsByCode.put("GP", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("GQ", R.drawable.ic_flag_of_equatorial_guinea_svg);
        flagsByCode.put("GR", R.drawable.ic_flag_of_greece_svg);
        flagsByCode.put("GS", 0);
        flagsByCode.put("GT", R.drawable.ic_flag_of_guatemala_svg);
        flagsByCode.put("GU", R.drawable.ic_flag_of_guam_svg);
        flagsByCode.put("GW", R.drawable.ic_flag_of_guinea_bissau_svg);
        flagsByCode.put("GY", R.drawable.ic_flag_of_guyana_svg);
        flagsByCode.put("HK", R.drawable.ic_flag_of_hong_kong_svg);
        flagsByCode.put("HM", 0);
        flagsByCode.put("HN", R.drawable.ic_flag_of_honduras_svg);
        flagsByCode.put("HR", R.drawable.ic_flag_of_croatia_svg);
        flagsByCode.put("HT", R.drawable.ic_flag_of_haiti_svg);
        flagsByCode.put("HU", R.drawable.ic_flag_of_hungary_svg);
        flagsByCode.put("ID", R.drawable.ic_flag_of_indonesia_svg);
        flagsByCode.put("IE", R.drawable.ic_flag_of_ireland_svg);
        flagsByCode.put("IL", R.drawable.ic_flag_of_israel_svg);
        flagsByCode.put("IM", 0);
        flagsByCode.put("IN", R.drawable.ic_flag_of_india_svg);
        flagsByCode.put("IO", 0);
        flagsByCode.put("IQ", R.drawable.ic_flag_of_iraq_svg);
        flagsByCode.put("IR", R.drawable.ic_flag_of_iran_svg);
        flagsByCode.put("IS", R.drawable.ic_flag_of_iceland_svg);
        flagsByCode.put("IT", R.drawable.ic_flag_of_italy_svg);
        flagsByCode.put("JE", 0);
        flagsByCode.put("JM", R.drawable.ic_flag_of_jamaica_svg);
        flagsByCode.put("JO", R.drawable.ic_flag_of_jordan_svg);
        flagsByCode.put("JP", R.drawable.ic_flag_of_japan_svg);
        flagsByCode.put("KE", R.drawable.ic_flag_of_kenya_svg);
        flagsByCode.put("KG", R.drawable.ic_flag_of_kyrgyzstan_svg);
        flagsByCode.put("KH", R.drawable.ic_flag_of_cambodia_svg);
        flagsByCode.put("KI", R.drawable.ic_flag_of_kiribati_svg);
        flagsByCode.put("KM", R.drawable.ic_flag_of_the_comoros_svg);
        flagsByCode.put("KN", R.drawable.ic_flag_of_saint_kitts_and_nevis_svg);
        flagsByCode.put("KP", R.drawable.ic_flag_of_north_korea_svg);
        flagsByCode.put("KR", R.drawable.ic_flag_of_south_korea_svg);
        flagsByCode.put("KW", R.drawable.ic_flag_of_kuwait_svg);
        flagsByCode.put("KY", R.drawable.ic_flag_of_the_cayman_islands_svg);
        flagsByCode.put("KZ", R.drawable.ic_flag_of_kazakhstan_svg);
        flagsByCode.put("LA", R.drawable.ic_flag_of_laos_svg);
        flagsByCode.put("LB", R.drawable.ic_flag_of_lebanon_svg);
        flagsByCode.put("LC", R.drawable.ic_flag_of_saint_lucia_svg);
        flagsByCode.put("LI", R.drawable.ic_flag_of_liechtenstein_svg);
        flagsByCode.put("LK", R.drawable.ic_flag_of_sri_lanka_svg);
        flagsByCode.put("LR", R.drawable.ic_flag_of_liberia_svg);
        flagsByCode.put("LS", R.drawable.ic_flag_of_lesotho_svg);
        flagsByCode.put("LT", R.drawable.ic_flag_of_lithuania_svg);
        flagsByCode.put("LU", R.drawable.ic_flag_of_luxembourg_svg);
        flagsByCode.put("LV", R.drawable.ic_flag_of_latvia_svg);
        flagsByCode.put("LY", R.drawable.ic_flag_of_libya_svg);
        flagsByCode.put("MA", R.drawable.ic_flag_of_morocco_svg);
        flagsByCode.put("MC", R.drawable.ic_flag_of_monaco_svg);
        flagsByCode.put("MD", R.drawable.ic_flag_of_moldova_svg);
        flagsByCode.put("ME", R.drawable.ic_flag_of_montenegro_svg);
        flagsByCode.put("MG", R.drawable.ic_flag_of_madagascar_svg);
        flagsByCode.put("MH", R.drawable.ic_flag_of_the_marshall_islands_svg);
        flagsByCode.put("MK", R.drawable.ic_flag_of_macedonia_svg);
        flagsByCode.put("ML", R.drawable.ic_flag_of_mali_svg);
        flagsByCode.put("MM", R.drawable.ic_flag_of_myanmar_svg);
        flagsByCode.put("MN", R.drawable.ic_flag_of_mongolia_svg);
        flagsByCode.put("MO", R.drawable.ic_flag_of_macau_svg);
        flagsByCode.put("MP", R.drawable.ic_flag_of_the_northern_mariana_islands_svg);
        flagsByCode.put("MQ", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("MR", R.drawable.ic_flag_of_mauritania_svg);
        flagsByCode.put("MS", R.drawable.ic_flag_of_montserrat_svg);
        flagsByCode.put("MT", R.drawable.ic_flag_of_malta_svg);
        flagsByCode.put("MU", R.drawable.ic_flag_of_mauritius_svg);
        flagsByCode.put("MV", R.drawable.ic_flag_of_maldives_svg);
        flagsByCode.put("MW", R.drawable.ic_flag_of_malawi_svg);
        flagsByCode.put("MX", R.drawable.ic_flag_of_mexico_svg);
        flagsByCode.put("MY", R.drawable.ic_flag_of_malaysia_svg);
        flagsByCode.put("MZ", R.drawable.ic_flag_of_mozambique_svg);
        flagsByCode.put("NA", R.drawable.ic_flag_of_namibia_svg);
        flagsByCode.put("NC", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("NE", R.drawable.ic_flag_of_niger_svg);
        flagsByCode.put("NF", R.drawable.ic_flag_of_norfolk_island_svg);
        flagsByCode.put("NG", R.drawable.ic_flag_of_nigeria_svg);
        flagsByCode.put("NI", R.drawable.ic_flag_of_nicaragua_svg);
        flagsByCode.put("NL", R.drawable.ic_flag_of_the_netherlands_svg);
        flagsByCode.put("NO", R.drawable.ic_flag_of_norway_svg);
        flagsByCode.put("NP", R.drawable.ic_flag_of_nepal_svg);
        flagsByCode.put("NR", R.drawable.ic_flag_of_nauru_svg);
        flagsByCode.put("NU", R.drawable.ic_flag_of_niue_svg);
        flagsByCode.put("NZ", R.drawable.ic_flag_of_new_zealand_svg);
        flagsByCode.put("OM", R.drawable.ic_flag_of_oman_svg);
        flagsByCode.put("PA", R.drawable.ic_flag_of_panama_svg);
        flagsByCode.put("PE", R.drawable.ic_flag_of_peru_svg);
        flagsByCode.put("PF", R.drawable.ic_flag_of_french_polynesia_svg);
        flagsByCode.put("PG", R.drawable.ic_flag_of_papua_new_guinea_svg);
        flagsByCode.put("PH", R.drawable.ic_flag_of_the_philippines_svg);
        flagsByCode.put("PK", R.drawable.ic_flag_of_pakistan_svg);
        flagsByCode.put("PL", R.drawable.ic_flag_of_poland_svg);
        flagsByCode.put("PM", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("PN", R.drawable.ic_flag_of_the_united_kingdom_svg);
        flagsByCode.put("PR", R.drawable.ic_flag_of_puerto_rico_svg);
        flagsByCode.put("PS", 0);
        flagsByCode.put("PT", R.drawable.ic_flag_of_portugal_svg);
        flagsByCode.put("PW", R.drawable.ic_flag_of_palau_svg);
        flagsByCode.put("PY", R.drawable.ic_flag_of_paraguay_svg);
        flagsByCode.put("QA", R.drawable.ic_flag_of_qatar_svg);
        flagsByCode.put("RE", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("RO", R.drawable.ic_flag_of_romania_svg);
        flagsByCode.put("RS", R.drawable.ic_flag_of_serbia_svg);
        flagsByCode.put("RU", R.drawable.ic_flag_of_russia_svg);
        flagsByCode.put("RW", R.drawable.ic_flag_of_rwanda_svg);
        flagsByCode.put("SA", R.drawable.ic_flag_of_saudi_arabia_svg);
        flagsByCode.put("SB", R.drawable.ic_flag_of_the_solomon_islands_svg);
        flagsByCode.put("SC", R.drawable.ic_flag_of_the_seychelles_svg);
        flagsByCode.put("SD", R.drawable.ic_flag_of_sudan_svg);
        flagsByCode.put("SE", R.drawable.ic_flag_of_sweden_svg);
        flagsByCode.put("SG", R.drawable.ic_flag_of_singapore_svg);
        flagsByCode.put("SH", R.drawable.ic_flag_of_saint_helena_svg);
        flagsByCode.put("SI", R.drawable.ic_flag_of_slovenia_svg);
        flagsByCode.put("SJ", 0);
        flagsByCode.put("SK", R.drawable.ic_flag_of_slovakia_svg);
        flagsByCode.put("SL", R.drawable.ic_flag_of_sierra_leone_svg);
        flagsByCode.put("SM", R.drawable.ic_flag_of_san_marino_svg);
        flagsByCode.put("SN", R.drawable.ic_flag_of_senegal_svg);
        flagsByCode.put("SO", R.drawable.ic_flag_of_somalia_svg);
        flagsByCode.put("SR", R.drawable.ic_flag_of_suriname_svg);
        flagsByCode.put("ST", R.drawable.ic_flag_of_sao_tome_and_principe_svg);
        flagsByCode.put("SV", R.drawable.ic_flag_of_el_salvador_svg);
        flagsByCode.put("SY", R.drawable.ic_flag_of_syria_svg);
        flagsByCode.put("SZ", R.drawable.ic_flag_of_swaziland_svg);
        flagsByCode.put("TC", R.drawable.ic_flag_of_the_turks_and_caicos_islands_svg);
        flagsByCode.put("TD", R.drawable.ic_flag_of_chad_svg);
        flagsByCode.put("TF", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("TG", R.drawable.ic_flag_of_togo_svg);
        flagsByCode.put("TH", R.drawable.ic_flag_of_thailand_svg);
        flagsByCode.put("TJ", R.drawable.ic_flag_of_tajikistan_svg);
        flagsByCode.put("TK", R.drawable.ic_flag_of_tokelau_svg);
        flagsByCode.put("TL", R.drawable.ic_flag_of_east_timor_svg);
        flagsByCode.put("TM", R.drawable.ic_flag_of_turkmenistan_svg);
        flagsByCode.put("TN", R.drawable.ic_flag_of_tunisia_svg);
        flagsByCode.put("TO", R.drawable.ic_flag_of_tonga_svg);
        flagsByCode.put("TR", R.drawable.ic_flag_of_turkey_svg);
        flagsByCode.put("TT", R.drawable.ic_flag_of_trinidad_and_tobago_svg);
        flagsByCode.put("TV", R.drawable.ic_flag_of_tuvalu_svg);
        flagsByCode.put("TW", 0);
        flagsByCode.put("TZ", R.drawable.ic_flag_of_tanzania_svg);
        flagsByCode.put("UA", R.drawable.ic_flag_of_ukraine_svg);
        flagsByCode.put("UG", R.drawable.ic_flag_of_uganda_svg);
        // UM and US share one drawable id, so both lookups return the same value.
        flagsByCode.put("UM", R.drawable.ic_flag_of_the_united_states_svg);
        flagsByCode.put("US", R.drawable.ic_flag_of_the_united_states_svg);
        flagsByCode.put("UY", R.drawable.ic_flag_of_uruguay_svg);
        flagsByCode.put("UZ", R.drawable.ic_flag_of_uzbekistan_svg);
        flagsByCode.put("VA", R.drawable.ic_flag_of_the_vatican_city_svg);
        flagsByCode.put("VC", R.drawable.ic_flag_of_saint_vincent_and_the_grenadines_svg);
        flagsByCode.put("VE", R.drawable.ic_flag_of_venezuela_svg);
        flagsByCode.put("VG", R.drawable.ic_flag_of_the_british_virgin_islands_svg);
        flagsByCode.put("VI", R.drawable.ic_flag_of_the_united_states_virgin_islands_svg);
        flagsByCode.put("VN", R.drawable.ic_flag_of_vietnam_svg);
        flagsByCode.put("VU", R.drawable.ic_flag_of_vanuatu_svg);
        flagsByCode.put("WF", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("WS", R.drawable.ic_flag_of_samoa_svg);
        flagsByCode.put("YE", R.drawable.ic_flag_of_yemen_svg);
        flagsByCode.put("YT", R.drawable.ic_flag_of_france_svg);
        flagsByCode.put("ZA", R.drawable.ic_flag_of_south_africa_svg);
        flagsByCode.put("ZM", R.drawable.ic_flag_of_zambia_svg);
        // The JVM finishes this static block before any static method of the class can run, so the
        // table is complete before the first getFlagResource call.
        flagsByCode.put("ZW", R.drawable.ic_flag_of_zimbabwe_svg);
    }

    /**
     * Returns the boxed id for an exact key match. For example, "DE" gives
     * R.drawable.ic_flag_of_germany_svg and "AQ" gives 0. "de" or "XX" gives null, because the
     * lookup is case-sensitive and has no fallback.
     */
    public static Integer getFlagResource(String code) {

        // Assigning the result straight to an int unboxes it and throws NullPointerException for
        // an unknown code. A null code returns null, because HashMap accepts a null key and none
        // was stored.
        return flagsByCode.get(code);
    }
}
