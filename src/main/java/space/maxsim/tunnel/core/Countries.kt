/*
 * Holds a fixed table of countries, each with a two-letter code, a Russian display name,
 * coordinates and lowercase match words, and resolves a country code either from a code string or
 * from free-form text. The table is indexed once by code. get looks a code up case-insensitively.
 * detect tries three strategies in order and returns the first hit: a pair of regional-indicator
 * flag characters, then a substring match against each country's words in table order, then a
 * two-letter token that is a known code. Only detect treats UK as GB; get does not.
 */
package space.maxsim.tunnel.core

object Countries {
    /**
     * One table row. code is the upper-case key used by byCode and returned by detect, and name is
     * the Russian display name. In the constructor longitude comes before latitude, so the US
     * row's -74.0 is its longitude and 40.71 its latitude. words are lowercase fragments that
     * detect searches for in a lowercased name.
     */
    data class Info(
        val code: String,
        val name: String,
        val lon: Double,
        val lat: Double,
        val words: List<String>
    )

    /**
     * Order is significant: detect returns the first country whose word appears in the name, so a
     * name mentioning both london and amsterdam yields NL because NL is listed before GB. Words
     * must stay lowercase since they are compared with a lowercased name. Many Russian entries are
     * stems such as нидерланд or герман, so substring search also matches inflected forms like
     * Нидерландах. A row added here is found by get, by detect's word scan and by its token scan.
     */
    val all = listOf(
        Info(
            "NL", "Нидерланды", 4.9, 52.37,
            listOf(
                "netherlands",
                "amsterdam",
                "holland",
                "нидерланд",
                "амстердам",
                "голланд"
            )
        ),
        Info(
            "DE", "Германия", 8.68, 50.11,
            listOf(
                "germany",
                "frankfurt",
                "berlin",
                "falkenstein",
                "nuremberg",
                "герман",
                "франкфурт",
                "берлин"
            )
        ),
        Info(
            "FI", "Финляндия", 24.94, 60.17,
            listOf(
                "finland",
                "helsinki",
                "финлянд",
                "хельсинки"
            )
        ),
        Info(
            "PL", "Польша", 21.01, 52.23,
            listOf(
                "poland",
                "warsaw",
                "польш",
                "варшав"
            )
        ),
        Info(
            "US", "США", -74.0, 40.71,
            listOf(
                "united states",
                "usa",
                "america",
                "new york",
                "los angeles",
                "сша",
                "америк",
                "нью-йорк"
            )
        ),
        Info(
            "CA", "Канада", -79.38, 43.65,
            listOf(
                "canada",
                "toronto",
                "канад",
                "торонто"
            )
        ),
        Info(
            "GB",
            "Великобритания",
            -0.12,
            51.5,
            listOf(
                "united kingdom",
                "britain",
                "england",
                "london",
                "великобритан",
                "англи",
                "лондон"
            )
        ),
        Info(
            "FR", "Франция", 2.35, 48.85,
            listOf(
                "france",
                "paris",
                "франци",
                "париж"
            )
        ),
        Info(
            "SE", "Швеция", 18.07, 59.33,
            listOf(
                "sweden",
                "stockholm",
                "швеци",
                "стокгольм"
            )
        ),
        Info(
            "NO", "Норвегия", 10.75, 59.91,
            listOf(
                "norway",
                "oslo",
                "норвеги",
                "осло"
            )
        ),
        Info(
            "DK", "Дания", 12.57, 55.68,
            listOf(
                "denmark",
                "copenhagen",
                "дания",
                "копенгаген"
            )
        ),
        Info(
            "EE", "Эстония", 24.75, 59.44,
            listOf(
                "estonia",
                "tallinn",
                "эстони",
                "таллин"
            )
        ),
        Info(
            "LV", "Латвия", 24.1, 56.95,
            listOf(
                "latvia",
                "riga",
                "латви",
                "рига"
            )
        ),
        Info(
            "LT", "Литва", 25.28, 54.69,
            listOf(
                "lithuania",
                "vilnius",
                "литв",
                "вильнюс"
            )
        ),
        Info(
            "CH", "Швейцария", 8.54, 47.37,
            listOf(
                "switzerland",
                "zurich",
                "швейцар",
                "цюрих"
            )
        ),
        Info(
            "AT", "Австрия", 16.37, 48.2,
            listOf(
                "austria",
                "vienna",
                "австри",
                "вена"
            )
        ),
        Info(
            "CZ", "Чехия", 14.42, 50.08,
            listOf(
                "czech",
                "prague",
                "чехи",
                "праг"
            )
        ),
        Info(
            "IT", "Италия", 12.5, 41.9,
            listOf(
                "italy",
                "milan",
                "итали",
                "милан"
            )
        ),
        Info(
            "ES", "Испания", -3.7, 40.42,
            listOf(
                "spain",
                "madrid",
                "испани",
                "мадрид"
            )
        ),
        Info(
            "IE", "Ирландия", -6.26, 53.35,
            listOf(
                "ireland",
                "dublin",
                "ирланди",
                "дублин"
            )
        ),
        Info(
            "BG", "Болгария", 23.32, 42.7,
            listOf(
                "bulgaria",
                "sofia",
                "болгари",
                "софия"
            )
        ),
        Info(
            "RO", "Румыния", 26.1, 44.43,
            listOf(
                "romania",
                "bucharest",
                "румыни",
                "бухарест"
            )
        ),
        Info(
            "HU", "Венгрия", 19.04, 47.5,
            listOf(
                "hungary",
                "budapest",
                "венгри",
                "будапешт"
            )
        ),
        Info(
            "RS", "Сербия", 20.46, 44.79,
            listOf(
                "serbia",
                "belgrade",
                "серби",
                "белград"
            )
        ),
        Info(
            "MD", "Молдова", 28.86, 47.01,
            listOf(
                "moldova",
                "chisinau",
                "молдов",
                "кишин"
            )
        ),
        Info(
            "TR", "Турция", 28.98, 41.0,
            listOf(
                "turkey",
                "turkiye",
                "istanbul",
                "турци",
                "стамбул"
            )
        ),
        Info("CY", "Кипр", 33.38, 35.17, listOf("cyprus", "кипр")),
        Info(
            "IL", "Израиль", 34.78, 32.08,
            listOf(
                "israel",
                "tel aviv",
                "израил"
            )
        ),
        Info(
            "AE", "ОАЭ", 55.27, 25.2,
            listOf(
                "emirates",
                "dubai",
                "uae",
                "оаэ",
                "дубай",
                "эмират"
            )
        ),
        Info(
            "RU", "Россия", 37.62, 55.75,
            listOf(
                "russia",
                "moscow",
                "росси",
                "москв",
                "петербург"
            )
        ),
        Info(
            "BY", "Беларусь", 27.56, 53.9,
            listOf(
                "belarus",
                "minsk",
                "беларус",
                "белорус",
                "минск"
            )
        ),
        Info(
            "UA", "Украина", 30.52, 50.45,
            listOf(
                "ukraine",
                "kyiv",
                "kiev",
                "украин",
                "киев"
            )
        ),
        Info(
            "KZ", "Казахстан", 76.89, 43.24,
            listOf(
                "kazakhstan",
                "almaty",
                "astana",
                "казахстан",
                "алматы",
                "астана"
            )
        ),
        Info(
            "UZ", "Узбекистан", 69.24, 41.3,
            listOf(
                "uzbekistan",
                "tashkent",
                "узбекистан",
                "ташкент"
            )
        ),
        Info(
            "KG", "Киргизия", 74.6, 42.87,
            listOf(
                "kyrgyzstan",
                "bishkek",
                "киргиз",
                "кыргыз",
                "бишкек"
            )
        ),
        Info(
            "AM", "Армения", 44.51, 40.18,
            listOf(
                "armenia",
                "yerevan",
                "армени",
                "ереван"
            )
        ),
        Info(
            "GE", "Грузия", 44.79, 41.72,
            listOf(
                "georgia",
                "tbilisi",
                "грузи",
                "тбилиси"
            )
        ),
        Info("IN", "Индия", 72.88, 19.08, listOf("india", "mumbai", "индия", "мумбаи")),
        Info("SG", "Сингапур", 103.82, 1.35, listOf("singapore", "сингапур")),
        Info(
            "HK", "Гонконг", 114.17, 22.32,
            listOf(
                "hong kong",
                "hongkong",
                "гонконг"
            )
        ),
        Info(
            "JP", "Япония", 139.69, 35.69,
            listOf(
                "japan",
                "tokyo",
                "osaka",
                "япони",
                "токио"
            )
        ),
        Info(
            "KR", "Корея", 126.98, 37.57,
            listOf(
                "korea",
                "seoul",
                "корея",
                "сеул"
            )
        ),
        Info("TW", "Тайвань", 121.56, 25.03, listOf("taiwan", "taipei", "тайван")),
        Info(
            "VN", "Вьетнам", 105.85, 21.03,
            listOf(
                "vietnam",
                "hanoi",
                "вьетнам"
            )
        ),
        Info(
            "TH", "Таиланд", 100.5, 13.75,
            listOf(
                "thailand",
                "bangkok",
                "таиланд",
                "бангкок"
            )
        ),
        Info(
            "MY", "Малайзия", 101.69, 3.14,
            listOf(
                "malaysia",
                "kuala",
                "малайзи"
            )
        ),
        Info(
            "ID", "Индонезия", 106.85, -6.21,
            listOf("indonesia", "jakarta", "индонези")
        ),
        Info(
            "AU", "Австралия", 151.21, -33.87,
            listOf("australia", "sydney", "австрали", "сидней")
        ),
        Info("BR", "Бразилия", -46.63, -23.55, listOf("brazil", "sao paulo", "бразили")),
        Info("IS", "Исландия", -21.94, 64.15, listOf("iceland", "reykjavik", "исланди")),
        Info(
            "AL", "Албания", 19.82, 41.33,
            listOf(
                "albania",
                "tirana",
                "албани",
                "тирана"
            )
        ),
        Info(
            "GR", "Греция", 23.73, 37.98,
            listOf(
                "greece",
                "athens",
                "греци",
                "афины"
            )
        ),
        Info(
            "PT", "Португалия", -9.14, 38.72,
            listOf(
                "portugal",
                "lisbon",
                "португали",
                "лиссабон"
            )
        ),
        Info(
            "BE", "Бельгия", 4.35, 50.85,
            listOf(
                "belgium",
                "brussels",
                "бельги",
                "брюссель"
            )
        ),
        Info(
            "LU", "Люксембург", 6.13, 49.61,
            listOf(
                "luxembourg",
                "люксембург"
            )
        ),
        Info(
            "SK", "Словакия", 17.11, 48.15,
            listOf(
                "slovakia",
                "bratislava",
                "словаки",
                "братислав"
            )
        ),
        Info(
            "SI", "Словения", 14.5, 46.05,
            listOf(
                "slovenia",
                "ljubljana",
                "словени"
            )
        ),
        Info(
            "HR", "Хорватия", 15.98, 45.81,
            listOf(
                "croatia",
                "zagreb",
                "хорвати",
                "загреб"
            )
        ),
        Info(
            "BA", "Босния и Герцеговина", 18.41, 43.86,
            listOf("bosnia", "sarajevo", "босни")
        ),
        Info(
            "MK", "Северная Македония", 21.43, 42.0,
            listOf(
                "macedonia",
                "skopje",
                "македони"
            )
        ),
        Info(
            "ME", "Черногория", 19.26, 42.43,
            listOf(
                "montenegro",
                "podgorica",
                "черногори"
            )
        ),
        Info("MT", "Мальта", 14.51, 35.9, listOf("malta", "мальт")),
        Info(
            "AZ", "Азербайджан", 49.87, 40.41,
            listOf(
                "azerbaijan",
                "baku",
                "азербайджан",
                "баку"
            )
        ),
        Info(
            "TJ", "Таджикистан", 68.78, 38.56,
            listOf(
                "tajikistan",
                "dushanbe",
                "таджикистан",
                "душанбе"
            )
        ),
        Info(
            "TM", "Туркменистан", 58.38, 37.95,
            listOf(
                "turkmenistan",
                "ashgabat",
                "туркменистан"
            )
        ),
        Info(
            "MN", "Монголия", 106.9, 47.9,
            listOf(
                "mongolia",
                "ulaanbaatar",
                "монголи"
            )
        ),
        Info(
            "CN", "Китай", 116.4, 39.9,
            listOf(
                "china",
                "beijing",
                "shanghai",
                "китай",
                "пекин",
                "шанхай"
            )
        ),
        Info(
            "PH", "Филиппины", 120.98, 14.6,
            listOf(
                "philippines",
                "manila",
                "филиппин"
            )
        ),
        Info("PK", "Пакистан", 73.05, 33.68, listOf("pakistan", "пакистан")),
        Info(
            "BD", "Бангладеш", 90.41, 23.81,
            listOf(
                "bangladesh",
                "dhaka",
                "бангладеш"
            )
        ),
        Info(
            "SA", "Саудовская Аравия", 46.72, 24.71,
            listOf("saudi", "riyadh", "саудовск")
        ),
        Info("QA", "Катар", 51.53, 25.29, listOf("qatar", "doha", "катар")),
        Info(
            "EG", "Египет", 31.24, 30.04,
            listOf(
                "egypt",
                "cairo",
                "египет",
                "каир"
            )
        ),
        Info("ZA", "ЮАР", 28.05, -26.2, listOf("south africa", "johannesburg", "юар")),
        Info("NG", "Нигерия", 3.38, 6.52, listOf("nigeria", "lagos", "нигери")),
        Info("KE", "Кения", 36.82, -1.29, listOf("kenya", "nairobi", "кени")),
        Info("MX", "Мексика", -99.13, 19.43, listOf("mexico", "мексик")),
        Info("AR", "Аргентина", -58.38, -34.6, listOf("argentina", "buenos aires", "аргентин")),
        Info("CL", "Чили", -70.67, -33.45, listOf("chile", "santiago", "чили")),
        Info("CO", "Колумбия", -74.07, 4.71, listOf("colombia", "bogota", "колумби")),
        Info(
            "NZ", "Новая Зеландия", 174.76, -36.85,
            listOf("new zealand", "auckland", "зеланди")
        )
    )

    /**
     * Index from code to row, built once when the object initialises. associateBy keeps the last
     * row for a repeated code, so codes must stay unique for all and byCode to agree. Keys are
     * upper case exactly as written in all.
     */
    private val byCode = all.associateBy { it.code }

    /**
     * Returns null for a null code or one not in the table. The code is upper-cased first, which
     * is locale-independent in Kotlin, so nl and Nl both find the NL row. No UK alias is applied
     * here, so get("UK") is null even though detect maps UK to GB.
     */
    fun get(code: String?) = code?.uppercase()?.let { byCode[it] }

    /**
     * Определить страну по [name]: флаг-смайл, потом по словам [all], потом по токенам.
     */
    fun detect(name: String): String {
        // Blank input, including an empty string or only spaces, returns the empty string. That is
        // also the result when no strategy below matches, so callers get "" rather than null for
        // an unknown country.
        if (name.isBlank()) return ""
        // Works on code points rather than chars because each regional indicator lies outside the
        // Basic Multilingual Plane and takes a surrogate pair in a Kotlin String, so a char-based
        // scan would never see values in 0x1F1E6..0x1F1FF.
        val cps = name.codePoints().toArray()
        // Checks every adjacent pair. The range is empty for a name of one code point, and the
        // first pair of regional indicators wins, so in a name carrying two flags the first one
        // decides.
        for (i in 0 until cps.size - 1) {
            val a = cps[i]
            val b = cps[i + 1]
            if (a in 0x1F1E6..0x1F1FF && b in 0x1F1E6..0x1F1FF) {
                // Each regional indicator maps to a letter by its offset from 0x1F1E6, the
                // indicator for A. The German flag is U+1F1E9 U+1F1EA, with offsets 3 and 4,
                // giving D and E and so DE. The resulting code is returned without a lookup in
                // byCode.
                val code = "" + ('A' + (a - 0x1F1E6)) + ('A' + (b - 0x1F1E6))
                // UK is rewritten to GB so this path returns the table's key for the United
                // Kingdom.
                return if (code == "UK") "GB" else code
            }
        }
        // Lowercasing once here lets every stored word match regardless of the input's case, for
        // Latin and Cyrillic alike: "AMSTERDAM-1" becomes "amsterdam-1" and hits NL.
        val lowered = name.lowercase()
        // Plain substring search in table order, so a word can match inside a longer word and
        // earlier rows take priority over later ones. The scan stops at the first hit.
        for (c in all) {
            for (w in c.words) {
                if (lowered.contains(w)) return c.code
            }
        }
        // Last resort for bare codes: the name is split on spaces and common punctuation, and only
        // two-character tokens are tried. For "srv-de_02" the tokens are srv, de and 02. srv is
        // too long, 02 is not a key, and de becomes DE and is returned, provided no word matched
        // earlier. Empty tokens from adjacent separators have length 0 and are skipped.
        for (tok in lowered.split(' ', '-', '_', '|', '.', ',', '[', ']', '(', ')', '#', '/')) {
            if (tok.length == 2) {
                // Same UK to GB alias as the flag path, so a token uk resolves to GB.
                val code = tok.uppercase().let { if (it == "UK") "GB" else it }
                // Unlike the flag path, a token is returned only if it is a key of byCode, so
                // ordinary two-letter fragments that are not codes fall through.
                if (byCode.containsKey(code)) return code
            }
        }
        // No flag, word or code token was found.
        return ""
    }
}
