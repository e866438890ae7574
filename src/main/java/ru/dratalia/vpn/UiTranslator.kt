/*
 * Turns Russian interface text into English, or passes it to CentralAsianTranslations for Kazakh
 * and Kyrgyz. translate tries, in a fixed order: an exact lookup in the english table, a list of
 * Russian prefixes swapped for English ones, a chain of anchored regexes that carry numbers and
 * names across, a country-title lookup, and a per-part pass over text joined by " · ". The first
 * step that yields a result ends the call. Text nothing recognizes comes back unchanged, so a
 * caller may get English, Russian, or a mix. keyCount reports table sizes per language and counts
 * only exact-match entries.
 */
package ru.dratalia.vpn

/**
 * As a Kotlin object this has one instance, built on first access. Its two private maps are filled
 * during that initialization and only read afterwards. translate and keyCount keep no state
 * between calls, so the order in which callers use them does not matter.
 */
object UiTranslator {

    /**
     * Exact-match table from the finished Russian string to its English form. A lookup hits only
     * when the text is identical, including punctuation, guillemets, ellipsis characters, embedded
     * newlines and emoji; a change of one character falls through to the pattern steps below. Keys
     * holding "%1" or "%2" match only a template whose markers are still unfilled, and the values
     * keep the same markers so substitution can follow translation. For a key written twice, mapOf
     * keeps the later pair. Some entries, such as the cancellation answer, double as answers for
     * more than one question.
     */
    private val english = mapOf(
        "Доступно обновление" to "Update available",
        "Вышла версия VulPiNe %1 с исправлениями. Скачается файл установки — откройте его и подтвердите установку. Вход и настройки сохранятся." to
                "VulPiNe %1 is out with fixes. An installer file will download — open it and confirm the installation. Your sign-in and settings are kept.",
        "Ваша версия устарела: подключение может не работать." to "Your version is outdated: connection may not work.",
        "Скачать обновление" to "Download update",
        "Включай стабильность" to "Switch on stability",
        "Безопасное подключение к серверам ProON по вашей подписке." to "Secure access to ProON servers with your subscription.",
        "Тариф под ваши задачи" to "A plan that fits",
        "Выберите нужный объём трафика и число устройств. Возможности и точная цена всегда показаны перед оплатой." to "Choose the traffic allowance and number of devices you need. Features and the exact price are always shown before payment.",
        "Вопросы и помощь — прямо в чате приложения." to "Get help directly in the in-app chat.",
        "от ProON" to "by ProON",
        "Конфиденциальность" to "Privacy",
        "Как ProON использует данные" to "How ProON uses data",
        "Перед использованием приложения и VPN ознакомьтесь с этим уведомлением." to "Review this notice before using the app and VPN.",
        "Какие данные передаются сервису" to "Data sent to the service",
        "Email, идентификатор аккаунта и пользователя — для одноразового кода, входа и доступа к подписке." to "Email address and account and user identifiers — for the one-time code, sign-in, and subscription access.",
        "Случайный идентификатор установки, имя и модель устройства, ОС, платформа и версия приложения — для привязки устройств и работы сервиса." to "A random installation ID, device name and model, OS, platform, and app version — for device linking and service operation.",
        "Метаданные покупок: тариф, статус подписки и идентификаторы платежа. Номер банковской карты приложение не получает — оплата проходит на стороне платёжной системы." to "Purchase metadata: tariff, subscription status and payment identifiers. The app does not receive your card number — payment happens on the payment provider's side.",
        "Страна или регион приблизительно определяется по системной локали и часовому поясу для выбора региона. GPS и точная геопозиция не используются." to "Country or region is estimated from system locale and time zone for region selection. GPS and precise location are not used.",
        "Сообщения поддержке передаются только когда вы сами их отправляете." to "Support messages are sent only when you choose to submit them.",
        "Обезличенная статистика (Google Analytics for Firebase): первый запуск, вход, первое подключение, пробный период и покупки — чтобы оценивать рекламу. Без рекламного идентификатора, email и данных о трафике. Отключается в Настройках." to "Anonymous statistics (Google Analytics for Firebase): first launch, sign-in, first connection, trial and purchases — to measure our advertising. No advertising identifier, email or traffic data. You can turn it off in Settings.",
        "Зачем это нужно" to "Why this is needed",
        "Данные используются для входа, активации подписки и покупок, лимита устройств, выбора региона, настройки VPN и поддержки, а обезличенная статистика — чтобы понимать, какая наша реклама работает." to "The data is used for sign-in, subscriptions and purchases, device limits, region selection, VPN setup, and support; anonymous statistics show which of our ads work.",
        "Мы не показываем по этим данным рекламу, не отслеживаем вас между приложениями, не собираем рекламный идентификатор и не продаём данные." to "We do not target ads with this data, track you across apps, collect the advertising identifier, or sell the data.",
        "Журналы безопасности сайта и API автоматически ротируются и не содержат посещённых через VPN сайтов." to "Website and API security logs are rotated automatically and do not contain sites visited through the VPN.",
        "Обработка VPN-трафика" to "VPN traffic processing",
        "Для маршрутизации VPN во время соединения домены и IP-адреса назначения, а также DNS-запросы обрабатываются только в оперативной памяти. ProON не записывает и не сохраняет посещённые сайты, адреса назначения, DNS-запросы, полные URL-адреса, поисковые запросы или содержимое трафика." to "To route the VPN connection, destination domains and IP addresses and DNS queries are processed transiently in memory. ProON does not record or retain visited sites, destination addresses, DNS queries, full URLs, search queries, or traffic content.",
        "Отдельно журналы безопасности сайта и API могут содержать IP-адрес, время запроса, служебный адрес API, технические данные приложения и код ответа. Они автоматически ротируются по действующей серверной конфигурации; данные конкретного инцидента могут храниться дольше только для расследования, устранения инцидента или выполнения закона. Эти журналы не содержат посещённые через VPN сайты, адреса назначения, DNS-запросы или содержимое трафика." to "Separately, website and API security logs may contain the IP address, request time, service API endpoint, technical app information, and response status. They are automatically rotated under the active server configuration; records for a specific incident may be kept longer only to investigate or remediate the incident or comply with law. These logs do not contain sites visited through the VPN, destination addresses, DNS queries, or traffic content.",
        "Открыть Политику конфиденциальности" to "Open Privacy Policy",
        "Я прочитал(а) уведомление и подтверждаю, что ознакомился(ась) с Политикой конфиденциальности." to "I have read this notice and confirm that I reviewed the Privacy Policy.",
        "Я прочитал(а) уведомление" to "I have read the notice",
        "Подтвердить и продолжить" to "Confirm and continue",
        "Подписка активна" to "Subscription active",
        "Нет активной подписки" to "No active subscription",
        "СИСТЕМА" to "SYSTEM",
        "ID устройства" to "Device ID",
        "ID клиента" to "Client ID",
        "Аналитика" to "Analytics",
        "Анонимная статистика: запуск, вход, первое подключение и оплата. Без почты, ID аккаунта, серверов и трафика. Можно выключить." to "Anonymous statistics: app launch, sign-in, first connection and payment. No email, account ID, servers or traffic. You can turn it off.",
        "ID скопирован" to "ID copied",
        "Client ID скопирован" to "Client ID copied",
        "Откройте Настройки → Подписка. Если там «Автопродление: Вкл», нажмите «Отключить автопродление»; если «Выкл» — следующих списаний не будет. Доступ сохранится до конца уже оплаченного периода." to "Open Settings → Subscription. If it shows “Auto-renewal: On”, tap “Turn off auto-renewal”; if it shows “Off”, there will be no further charges. Access remains active until the paid period ends.",
        "Как продлить подписку?" to "How do I renew my subscription?",
        "Откройте Настройки → «Тарифы Aurora», выберите тариф и срок и оплатите: срок добавится к текущему. Если подписка не продлилась — нажмите «Обновить подписку» в Настройках." to "Open Settings → Aurora plans, choose a plan and period and pay: the period is added to the current one. If the subscription did not renew, tap “Refresh subscription” in Settings.",
        "Скопировать диагностику" to "Copy diagnostics",
        "Диагностика скопирована. Отправьте её в поддержку" to "Diagnostics copied. Send it to support",
        "\uD83D\uDD0C Подключение" to "\uD83D\uDD0C Connection",
        "\uD83D\uDC22 Скорость" to "\uD83D\uDC22 Speed",
        "VPN работает медленно" to "VPN is slow",
        "Тарифы VulPiNe" to "VulPiNe plans",
        "Оформить на сайте" to "Continue on the website",
        "Откроется браузер: оплата проходит на сайте vpn-shop.example. Тариф и срок будут выбраны за вас — проверьте их и введите почту. Проверьте переключатель «Автопродление» на сайте." to "Your browser will open: payment is made on vpn-shop.example. The plan and period will be preselected — check them and enter your email. Check the Auto-renewal switch on the website.",
        "Безлимитный трафик" to "Unlimited traffic",
        "Если VPN включён, тарифы могут не загрузиться через него. Отключите VPN и нажмите «Повторить»." to "If VPN is on, plans may fail to load through it. Turn VPN off and tap Retry.",
        "Не удалось загрузить тарифы" to "Could not load plans",
        "Подписка VulPiNe" to "VulPiNe subscription",
        "Подключено %1 из %2" to "Connected %1 of %2",
        "Подключено %1 · без ограничений" to "Connected %1 · unlimited",
        "Лимит устройств заполнен. Отвяжите устройство, которым не пользуетесь, — и подключите новое." to "The device limit is reached. Unbind a device you no longer use to connect a new one.",
        "Это те же устройства, что на странице подписки, в кабинете и в боте." to "These are the same devices as on the subscription page, in the account and in the bot.",
        "Повторить" to "Retry",
        "Устройств пока нет. Устройство появится после первого подключения." to "No devices yet. A device appears after its first connection.",
        "Отвязать это устройство?" to "Unbind this device?",
        "Отвязать «%1»?" to "Unbind “%1”?",
        "Это устройство снова займёт место при следующем обновлении подписки." to "This device takes a slot again on the next subscription refresh.",
        "Устройство освободит место и перестанет подключаться. Чтобы вернуть его, снова добавьте подписку на нём." to "The device frees its slot and stops connecting. To bring it back, add the subscription on it again.",
        "Отвязать" to "Unbind",
        "Это устройство" to "This device",
        "в сети" to "online",
        "обновлялось %1" to "updated %1",
        "через поддержку" to "via support",
        "Устройство" to "Device",
        "Это устройство отвязано" to "This device is unbound",
        "Устройство отвязано" to "Device unbound",
        "Не удалось загрузить список устройств. Попробуйте позже." to "Could not load the device list. Try again later.",
        "Отвязка сейчас недоступна — напишите в поддержку." to "Unbinding is unavailable right now — contact support.",
        "Это устройство уже отвязано. Список обновлён." to "This device is already unbound. The list was refreshed.",
        "Слишком часто. Подождите минуту." to "Too many requests. Wait a minute.",
        "Попробуйте VulPiNe" to "Try VulPiNe",
        "Войти по email" to "Sign in with email",
        "Войти или зарегистрироваться" to "Sign in or sign up",
        "Войти в другой аккаунт" to "Sign in to another account",
        "Маскировка" to "Masking",
        "Загружаем аккаунт…" to "Loading your account…",
        "Вход и регистрация" to "Sign in or create an account",
        "Пришлём код на вашу почту. Если аккаунта ещё нет, создадим его после подтверждения." to "We'll send a code to your email. If you don't have an account, we'll create one after verification.",
        "Email" to "Email",
        "Код отправлен. Проверьте входящие и папку «Спам»." to "Code sent. Check your inbox and spam folder.",
        "6-значный код" to "6-digit code",
        "В адресе почты не хватает «@»." to "The email address is missing “@”.",
        "В адресе почты не должно быть пробелов." to "The email address must not contain spaces.",
        "Подождите…" to "Please wait…",
        "Подтвердить" to "Confirm",
        "Получить код" to "Get code",
        "Не удалось войти" to "Could not sign in",
        "Не удалось отправить код" to "Could not send the code",
        "Изменить email" to "Change email",
        "Для подключения нужна активная подписка. Выберите тариф или войдите, если уже оплатили." to "An active subscription is required to connect. Choose a plan or sign in if you've already paid.",
        "Выбрать тариф" to "Choose a plan",
        "Входите той же почтой, что указали при оплате на сайте." to "Sign in with the same email you used to pay on the website.",
        "Если вы уже оплатили на сайте, входите той же почтой, что указали при оплате." to "If you already paid on the website, sign in with the same email you used to pay.",
        "На этом аккаунте подписка не найдена. Если вы уже оплатили, обновите подписку или войдите той же почтой, что указали при оплате." to "No subscription found on this account. If you already paid, refresh the subscription or sign in with the email you used to pay.",
        "Войти другой почтой" to "Sign in with another email",
        "Обновить подписку" to "Refresh subscription",
        "Написать в поддержку" to "Contact support",
        "Отправить логи поддержке" to "Send logs to support",
        "Уже есть подписка? Войти" to "Already subscribed? Sign in",
        "Главная" to "Home",
        "Режим" to "Mode",
        "Поддержка" to "Support",
        "Настройки" to "Settings",
        "Не подключено" to "Not connected",
        "Подключено" to "Connected",
        "Не удалось подключиться" to "Couldn't connect",
        "Найти сервер" to "Find a server",
        "\uD83C\uDDEA\uD83C\uDDFA Автоматический регион" to "\uD83C\uDDEA\uD83C\uDDFA Automatic region",
        "Подбор сервера" to "Server selection",
        "VPN-ядро не установлено" to "VPN engine is unavailable",
        "Подключение…" to "Connecting…",
        "Защищено" to "Protected",
        "Ошибка" to "Error",
        "VPN-ядро ещё не в этой сборке — трафик через туннель не идёт." to "The VPN engine is not included in this build, so traffic is not tunneled.",
        "Сервер" to "Server",
        "Выбрать сервер" to "Choose server",
        "Онлайн" to "Online",
        "Нагрузка" to "Busy",
        "Рекомендуем" to "Recommended",
        "Не проверен" to "Not tested",
        "Н/Д" to "N/A",
        "Недоступен · Н/Д" to "Unavailable · N/A",
        "Недоступен" to "Unavailable",
        "Сервер сейчас не отвечает. Нажмите «Пинг» или «Обновить», чтобы проверить заново." to "Server is not responding right now. Tap “Test” or “Refresh” to check again.",
        "Оформите ProON" to "Get ProON",
        "5 устройств · трафик безлимитный. Уже покупали в Telegram — войдите и подтяните подписку." to "5 devices · unlimited traffic. Already purchased in Telegram? Sign in to restore your subscription.",
        "Ожидаем вход…" to "Waiting for sign-in…",
        "У меня уже есть подписка" to "I already have a subscription",
        "Войдите через Telegram на сайте, затем вернитесь в приложение." to "Sign in with Telegram on the website, then return to the app.",
        "Отменить ожидание" to "Cancel sign-in",
        "Купить подписку" to "Buy subscription",
        "Нет подписки" to "No subscription",
        "Войдите через Telegram, чтобы подтянуть уже купленную подписку — или оформите новую." to "Sign in with Telegram to restore an existing subscription, or buy a new one.",
        "Войти" to "Sign in",
        "Купить" to "Buy",
        "Закрыть" to "Close",
        "Не удалось открыть браузер для входа. Установите браузер и попробуйте снова." to "Could not open a browser for sign-in. Install a browser and try again.",
        "Умный режим" to "Smart mode",
        "Российские сайты и сервисы — напрямую, всё остальное — через VPN." to "Russian sites and services connect directly; everything else uses the VPN.",
        "АВТО" to "AUTO",
        "Обычный VPN" to "Full VPN",
        "Весь интернет идёт через VPN. Максимально просто и надёжно." to "All internet traffic uses the VPN. Simple and reliable.",
        "По сайтам" to "Per-site",
        "Через VPN пойдут только выбранные сайты. Всё остальное — напрямую." to "Only selected sites use the VPN. Everything else connects directly.",
        "Как работает VPN" to "How the VPN works",
        "САЙТЫ ЧЕРЕЗ VPN" to "SITES USING VPN",
        "СВОИ САЙТЫ" to "CUSTOM SITES",
        "например, twitch.tv" to "for example, twitch.tv",
        "Добавить" to "Add",
        "Удалить" to "Remove",
        "Через VPN пойдут только выбранные сайты — остальной трафик идёт напрямую и на полной скорости." to "Only selected sites use the VPN. Other traffic stays direct and runs at full speed.",
        "Список работает только в режиме «По сайтам». Изменение тоггла включит этот режим." to "This list works only in Per-site mode. Changing a switch will turn that mode on.",
        "Выбрано сайтов:" to "Sites selected:",
        "К списку сайтов" to "Go to site list",
        "Как скрывать VPN-трафик в сетях с фильтрацией." to "How to hide VPN traffic on networks with filtering.",
        "Режим изменён — переподключаем VPN…" to "Mode changed — reconnecting the VPN…",
        "VPN переподключается, чтобы применить режим. Это займёт несколько секунд." to "VPN reconnects to apply the mode. This takes a few seconds.",
        "Выберите хотя бы один сайт или добавьте свой домен." to "Select at least one site or add your own domain.",
        "Системная «Постоянная VPN» включена, но не может поднять туннель без приложения. Подключаем…" to "Android's Always-on VPN is on, but it cannot start the tunnel without the app. Connecting…",
        "Выберите хотя бы один сайт в режиме «По сайтам»" to "Select at least one site in Per-site mode",
        "Видео и Shorts" to "Video & Shorts",
        "Короткие видео" to "Short videos",
        "Лента и Reels" to "Feed & Reels",
        "Чаты и звонки" to "Chats & calls",
        "Каналы, звонки, медиа" to "Channels, calls & media",
        "Голос и чаты" to "Voice & chat",
        "CDN и сервисы" to "CDN & services",
        "ОФОРМЛЕНИЕ" to "APPEARANCE",
        "ЯЗЫК" to "LANGUAGE",
        "Язык приложения" to "App language",
        "Выберите язык" to "Choose language",
        "МАСКИРОВКА И ШИФРОВАНИЕ" to "TRAFFIC MASKING",
        "Последний профиль" to "Last profile",
        "Авто" to "Auto",
        "Светлая" to "Light",
        "Тёмная" to "Dark",
        "Приложение само подберёт самый быстрый рабочий вариант под вашу сеть. Рекомендуется." to "The app automatically chooses the fastest working option for your network. Recommended.",
        "УМНЫЙ" to "SMART",
        "Стандарт" to "Standard",
        "Максимальная скорость. Для открытых сетей без блокировок." to "Maximum speed for open networks without filtering.",
        "Скрытый" to "Hidden",
        "Скрытие трафика с запасом. Для сетей с фильтрацией." to "Extra traffic masking for filtered networks.",
        "Максимум" to "Maximum",
        "Максимальный обход блокировок. Когда интернет «глушат» или нестабилен." to "Strongest filtering bypass for restricted or unstable networks.",
        "ПОДПИСКА" to "SUBSCRIPTION",
        "Войти по токену" to "Sign in with token",
        "Продлить / купить" to "Renew / buy",
        "Автопродление" to "Auto-renewal",
        "Вкл" to "On",
        "Выкл" to "Off",
        "Отключаем…" to "Turning off…",
        "Отключить автопродление" to "Turn off auto-renewal",
        "Скопировать токен" to "Copy token",
        "Токен недоступен" to "Token unavailable",
        "Токен скопирован" to "Token copied",
        "Устройства" to "Devices",
        "Подключить TV" to "Connect TV",
        "Выйти" to "Sign out",
        "ДОПОЛНИТЕЛЬНО" to "MORE",
        "Добавить в быстрые настройки" to "Add to Quick Settings",
        "Поделиться с другом" to "Share with a friend",
        "Telegram-бот" to "Telegram bot",
        "О ПРИЛОЖЕНИИ" to "ABOUT",
        "Версия" to "Version",
        "Политика конфиденциальности" to "Privacy policy",
        "Условия использования" to "Terms of use",
        "Сайт ProON" to "ProON website",
        "Вход по токену" to "Token sign-in",
        "Вход…" to "Signing in…",
        "Отключить автопродление?" to "Turn off auto-renewal?",
        "Доступ сохранится до конца оплаченного периода. Дальше списаний не будет." to "Access remains active until the paid period ends. There will be no further charges.",
        "Отключить" to "Disconnect",
        "Подключить" to "Connect",
        "Отмена" to "Cancel",
        "Пока нет зарегистрированных устройств." to "No registered devices yet.",
        "Поделиться" to "Share",
        "Интернет работает\nБез лишних действий" to "The internet just works\nNo extra steps",
        "Smart-режим сам решает, что пустить через VPN, а что оставить напрямую — без лишних переключений." to "Smart mode decides what should use the VPN and what should stay direct — without extra switches.",
        "Свой или сторонний VPN" to "ProON or another VPN",
        "Пользуйтесь подпиской ProON или добавьте любой сторонний профиль: URL, VLESS, QR — и подключайтесь здесь же." to "Use your ProON subscription and connect directly in the app.",
        "Защита в одно касание" to "One-tap protection",
        "Войдите с подпиской ProON, выберите режим и подключитесь — конфигурация загрузится автоматически." to "Sign in with your ProON subscription, choose a mode and connect — configuration loads automatically.",
        "До 5 устройств" to "Up to 5 devices",
        "iPhone, Mac, Android, Windows и TV. Трафик безлимитный — ограничение только по слотам." to "iPhone, Mac, Android, Windows and TV. Traffic is unlimited — only device slots are limited.",
        "Поддержка 24/7" to "24/7 support",
        "Вопросы и помощь — в Telegram или прямо в чате приложения." to "Get help in Telegram or directly in the app chat.",
        "Начать" to "Get started",
        "Далее" to "Next",
        "Продолжить без входа" to "Continue without signing in",
        "Пропустить" to "Skip",
        "Вход" to "Sign in",
        "Войдите через Telegram на сайте — подписка подтянется в приложение. Или вставьте токен." to "Sign in with Telegram on the website to restore your subscription, or paste a token.",
        "Откройте сайт, войдите через Telegram, затем вернитесь сюда." to "Open the website, sign in with Telegram, then return here.",
        "Открыть Telegram-бота" to "Open Telegram bot",
        "Вернитесь сюда и вставьте токен из бота." to "Return here and paste the token from the bot.",
        "Вставить токен" to "Paste token",
        "Позже" to "Later",
        "Обновляем…" to "Refreshing…",
        "Обновить" to "Refresh",
        "Пинг…" to "Testing…",
        "Пинг" to "Test",
        "Автоматический выбор" to "Automatic selection",
        "Проверка серверов…" to "Checking servers…",
        "Выбрать другой сервер" to "Choose another server",
        "Сервер не пропускает VPN-трафик. Выберите другой сервер или Автоматический выбор" to "This server does not pass VPN traffic. Choose another server or Automatic selection",
        "Ни один сервер не пропустил VPN-трафик. Попробуйте позже или напишите в поддержку" to "No server passed VPN traffic. Try again later or contact support",
        "Идёт проверка серверов. Нажмите переключатель, чтобы остановить её" to "Server check in progress. Tap the switch to stop it",
        "Остановить" to "Stop",
        "Останавливаем…" to "Stopping…",
        "Останавливаем проверку: дожидаемся конца текущего сервера" to "Stopping the check: waiting for the current server to finish",
        "Осталось меньше минуты" to "Less than a minute left",
        "Приложение по очереди подключается к каждому серверу и проверяет, идёт ли через него трафик. На это время VPN включается сам; проверка займёт несколько минут." to "The app connects to each server in turn and checks whether traffic passes through it. The VPN turns on by itself during this; the check takes a few minutes.",
        "Проверка серверов остановлена" to "Server check stopped",
        "Идёт проверка серверов — это может занять минуту" to "Checking servers — this can take a minute",
        "белый список" to "smart routing",
        "для блокировок" to "for restricted networks",
        "Центр поддержки" to "Support center",
        "Быстрые ответы и поддержка 24/7 — в Telegram или в чате приложения" to "Quick answers and 24/7 support in Telegram or the in-app chat",
        "Написать в Telegram" to "Message us in Telegram",
        "Чат в приложении" to "In-app chat",
        "Частые вопросы" to "Frequently asked questions",
        "Открыть сайт" to "Open website",
        "Открыть вкладку «Режим»" to "Open the Mode tab",
        "Чат поддержки" to "Support chat",
        "Онлайн · ответ в приложении" to "Online · replies appear in the app",
        "Очистить" to "Clear",
        "Поддержка печатает…" to "Support is typing…",
        "Сообщение…" to "Message…",
        "Отправить" to "Send",
        "Открыть Telegram" to "Open Telegram",
        "\uD83D\uDCB3 Оплата" to "\uD83D\uDCB3 Payment",
        "∞ Трафик" to "∞ Traffic",
        "\uD83D\uDCF1 Устройства" to "\uD83D\uDCF1 Devices",
        "⏹ Отмена" to "⏹ Cancel",
        "\uD83D\uDC64 Оператор" to "\uD83D\uDC64 Agent",
        "Проблема с оплатой / подписка не активировалась" to "Payment issue / subscription did not activate",
        "Как работает Smart-режим?" to "How does Smart mode work?",
        "Соедините с оператором" to "Connect me to an agent",
        "Здравствуйте! \uD83D\uDC4B Это поддержка ProON. Напишите вопрос — ответим здесь." to "Hi! \uD83D\uDC4B This is ProON support. Send your question and we will reply here.",
        "Можно выбрать тему ниже или описать проблему своими словами \uD83D\uDE42" to "Choose a topic below or describe the issue in your own words \uD83D\uDE42",
        "Нужно ли постоянно включать и выключать VPN?" to "Do I need to keep turning the VPN on and off?",
        "Нет. Включили один раз — и пользуетесь. Умный режим сам решает, что идёт через VPN, а что напрямую (банки, госуслуги, мессенджеры)." to "No. Turn it on once and keep using it. Smart mode decides what uses the VPN and what stays direct.",
        "Сколько устройств можно подключить?" to "How many devices can I connect?",
        "Сколько устройств входит в подписку, зависит от тарифа: телефоны, планшеты, ПК и Android TV. Ваш лимит и список — в Настройки → Устройства." to "The number of devices depends on your plan: phones, tablets, computers and Android TV. Your limit and the list are in Settings → Devices.",
        "Какой лимит трафика?" to "What is the traffic limit?",
        "Трафик безлимитный. Ограничение только по числу устройств — оно зависит от тарифа, ваш лимит см. в Настройки → Устройства." to "Traffic is unlimited. Only the number of devices is limited — it depends on your plan; see your limit in Settings → Devices.",
        "Будет ли работать российский банкинг?" to "Will local banking apps work?",
        "Да. В умном режиме банки и госуслуги идут напрямую, без туннеля." to "Yes. In Smart mode, banks and government services connect directly.",
        "Как отменить продление?" to "How do I cancel renewal?",
        "Как получить возврат?" to "How do I request a refund?",
        "Возврат возможен, если услуга не работает по нашей вине или подписка не выдана в течение 48 часов после оплаты. Если просто передумали — возврат не предусмотрен." to "A refund is available if the service fails because of us or the subscription is not issued within 48 hours after payment. Change-of-mind refunds are not available.",
        "Как установить?" to "How do I get started?",
        "Оплатите тариф → получите ссылку или токен → войдите в приложении → нажмите «Подключить». Обычно занимает пару минут." to "Choose a plan → receive a link or token → sign in to the app → tap Connect. It usually takes a couple of minutes.",
        "Проблемы с оплатой" to "Payment issues",
        "Проверьте статус платежа в чеке банка. Если списание прошло, а подписка не активировалась — напишите в чат или Telegram и укажите время и сумму." to "Check the payment status in your bank receipt. If you were charged but the subscription did not activate, send us the time and amount in chat or Telegram.",
        "Сколько стоит?" to "How much does it cost?",
        "Цена зависит от тарифа и срока: чем дольше период, тем дешевле месяц. Актуальные цены — в Настройки → «Тарифы Aurora» и на сайте vpn-service.example." to "The price depends on the plan and period: the longer the period, the cheaper the month. Current prices are in Settings → Aurora plans and on vpn-service.example.",
        "Режим «По сайтам»" to "Per-site mode",
        "Через VPN идут только выбранные сервисы. Остальной интернет — напрямую на полной скорости." to "Only selected services use the VPN. Other internet traffic stays direct at full speed.",
        "Нужно разрешение на VPN. Нажмите «Повторить» и выберите «ОК» в системном окне" to "VPN permission is required. Tap Retry and choose OK in the system dialog",
        "VPN не подключается" to "VPN doesn't connect",
        "Нажмите «Повторить» и выберите «ОК» в системном окне разрешения VPN. Затем проверьте интернет без VPN, выберите «Автоматический выбор» на Главной и смените маскировку на вкладке «Режим». Не помогло — напишите в чат или Telegram." to "Tap Retry and choose OK in the VPN permission dialog. Then check that the internet works without VPN, choose Automatic selection on Home and change traffic masking on the Mode tab. If it still fails, write to chat or Telegram.",
        "Медленный VPN" to "VPN is slow",
        "Попробуйте другой сервер на Главной, смените маскировку на вкладке «Режим» или переподключитесь." to "Try another server on Home, change traffic masking on the Mode tab, or reconnect.",
        "Что даёт маскировка?" to "What does traffic masking do?",
        "Это не заглушка: режим меняет способ подключения под вашу сеть. «Авто» подбирает сам, «Скрытый» и «Максимум» — для сетей с блокировками. При смене VPN переподключается." to "It changes how the app connects on your network. Auto chooses for you; Hidden and Maximum are for filtered networks. The VPN reconnects after a change.",
        "Выберите план" to "Choose a plan",
        "5 устройств · трафик безлимитный" to "5 devices · unlimited traffic",
        "Продолжить" to "Continue",
        "Платёжная система" to "Payment provider",
        "Нет доступных планов." to "No plans are currently available.",
        "Назад" to "Back",
        "СБП — без карты" to "Instant bank transfer",
        "Приложение банка" to "Banking app",
        "ВЫБРАТЬ" to "SELECT",
        "Картой" to "Card",
        "МИР · Visa · Mastercard" to "MIR · Visa · Mastercard",
        "ОПЛАТИТЬ" to "PAY",
        "Не удалось открыть браузер для оплаты. Установите браузер или попробуйте другой способ оплаты." to "Could not open a browser for payment. Install a browser or try another payment method.",
        "Ошибка оплаты" to "Payment error",
        "Разовая оплата картой — от 1000 ₽. Выберите СБП или включите автопродление." to "One-time card payments start at 1000 ₽. Choose instant bank transfer or enable auto-renewal.",
        "Назад к планам" to "Back to plans",
        "Создаём оплату…" to "Creating payment…",
        "Хит" to "Popular",
        "Автопродление" to "Auto-renewal",
        "Выбранный способ оплаты" to "Selected payment method",
        "Списание картой в конце периода. Можно отключить позже." to "The card is charged at the end of each period. You can turn this off later.",
        "Разовая оплата без дальнейших списаний." to "One-time payment with no future charges.",
        "VulPiNe — интернет работает без лишних действий." to "VulPiNe — the internet just works.",
        "Нужен доступ к камере, чтобы сканировать QR с TV" to "Camera access is needed to scan the QR code on your TV",
        "Разрешить камеру" to "Allow camera",
        "Запрос доступа к камере…" to "Requesting camera access…",
        "Держите телефон вертикально и наведите на QR-код на экране TV" to "Hold the phone vertically and point it at the QR code on the TV screen",
        "Сервер недоступен" to "Server unavailable",
        "Не удалось загрузить серверы" to "Could not load servers",
        "Подписка: серверы не найдены" to "No servers found in the subscription",
        "Нет адресов для пинга — обновите список" to "No server addresses to test — refresh the list",
        "Укажите домен, например twitch.tv" to "Enter a domain, for example twitch.tv",
        "Уже добавлено" to "Already added",
        "Выберите сайты для VPN" to "Choose sites for the VPN",
        "У вас нет подписки" to "You do not have an active subscription",
        "Нужен вход по токену" to "Token sign-in required",
        "Ошибка подключения" to "Connection error",
        "Нет интернета. Проверьте мобильную сеть или Wi-Fi и попробуйте снова" to "No internet. Check your mobile data or Wi-Fi and try again",
        "Не удалось связаться с сервисом. Проверьте сеть и повторите попытку" to "Could not reach the service. Check your network and try again",
        "Нет сети. VPN восстановится, когда интернет вернётся" to "No network. VPN will recover when the internet is back",
        "Ожидание сети…" to "Waiting for network…",
        "Вход выполнен" to "Signed in",
        "Подписка истекла" to "Subscription expired",
        "Превышен лимит устройств. Отвяжите одно из устройств: Настройки → Устройства" to "Device limit reached. Unlink one of your devices: Settings → Devices",
        "Лимит устройств" to "Device limit reached",
        "Устройство отключено" to "Device disconnected",
        "Не удалось отключить устройство" to "Could not disconnect the device",
        "Автопродление отключено" to "Auto-renewal turned off",
        "Не удалось отключить автопродление" to "Could not turn off auto-renewal",
        "Оплата ещё обрабатывается…" to "Payment is still processing…",
        "Подписка активирована" to "Subscription activated",
        "Не удалось проверить оплату" to "Could not verify payment",
        "Время ожидания входа истекло" to "Sign-in request expired",
        "Сессия входа истекла" to "Sign-in session expired",
        "Не удалось загрузить историю чата. Проверьте соединение." to "Could not load chat history. Check your connection.",
        "Не удалось отправить сообщение." to "Could not send the message.",
        "Вы вышли" to "Signed out",
        "TV привязан" to "TV connected",
        "Не удалось завершить привязку TV" to "Could not finish connecting the TV",
        "Некорректный QR TV" to "Invalid TV QR code",
        "Не удалось привязать TV" to "Could not connect the TV",
    )

    /**
     * Expects the Russian string exactly as it will be displayed, or an unfilled template, and
     * returns the text for the chosen language. For English, the steps run from most specific to
     * most general, and each returns at once on success. A text matched by an earlier step never
     * reaches a later one, so adding a new pattern above an existing one can change results for
     * strings that already translate today.
     */
    fun translate(text: String, language: AppLanguage): String {
        // Russian is the source language, so its text is returned as is. Empty and whitespace-only
        // strings are also returned unchanged before any lookup, which also keeps a string like "
        // " away from the splitting step at the end.
        if (language == AppLanguage.RU || text.isBlank()) return text
        // Kazakh and Kyrgyz are handled by their own tables.
        if (language == AppLanguage.KK || language == AppLanguage.KY) {
            // The result here comes wholly from that call. None of the English prefix, regex,
            // country or splitting fallbacks below are applied to Kazakh or Kyrgyz, even when that
            // table has no entry.
            return CentralAsianTranslations.translate(text, language)
        }
        // Given the exhaustive when in keyCount, EN is the only language left at this point. An
        // exact hit wins over every pattern. For example, "Уже добавлено" returns "Already added"
        // from the table, while "Уже добавлено: X" misses here and is handled by the prefix list.
        english[text]?.let { return it }
        // Russian prefixes of values interpolated at runtime, with their English forms.
        val dynamicPatterns = listOf(
            "Подписка · " to "Subscription · ",
            "План " to "Plan ",
            "до " to "until ",
            "Последний профиль: " to "Last profile: ",
            "Добавлено: " to "Added: ",
            "Добавлено как " to "Added as ",
            "Уже добавлено: " to "Already added: ",
            "Сервер: " to "Server: ",
            "Статус: " to "Status: ",
            "Выгоднее на " to "Save ",
            "Устройств: " to "Devices: ",
            "Был(о) в сети: " to "Last online: "
        )
        // Pairs are checked in list order, and the first prefix the text starts with decides the
        // result. The list is rebuilt on every call. startsWith is case-sensitive, so "до " does
        // not catch the capitalized "До 5 устройств…" sentence, which is left for its regex below.
        // Any text starting with one of these prefixes never reaches the regexes, the country
        // lookup or the splitter.
        for ((ru, en) in dynamicPatterns) {
            // Only the prefix is replaced; the remainder is copied verbatim. For example, "Сервер:
            // Германия" becomes "Server: Германия", because the country is not looked up on this
            // path, and "Устройств: 3" becomes "Devices: 3". If the text is the prefix alone, the
            // result is just the English prefix.
            if (text.startsWith(ru)) return en + text.removePrefix(ru)
        }
        // Each regex below is anchored at both ends by matchEntire and compiled anew on each call.
        // Here "По сайтам · 3" becomes "Per-site · 3". The count must be digits only, so "По
        // сайтам · много" misses and goes on to later steps.
        Regex("^По сайтам · (\\d+)$").matchEntire(text)?.let { return "Per-site · ${it.groupValues[1]}" }
        // Turns a count followed by "доступно" into "N available", for example "12 доступно" into
        // "12 available". A count with spaces or separators inside it does not match.
        Regex("^(\\d+) доступно$").matchEntire(text)?.let { return "${it.groupValues[1]} available" }
        // Covers the three Russian forms "сервер", "сервера" and "серверов". The singular is
        // chosen only when the captured digits are exactly "1": "1 сервер" gives "1 server", while
        // "21 сервер" and "2 сервера" both give plural output, such as "21 servers".
        Regex("^(\\d+) сервер(?:а|ов)?$").matchEntire(text)?.let { m -> return if (m.groupValues[1] == "1") "1 server" else "${m.groupValues[1]} servers" }
        // A digit count followed by the literal "мес." becomes "N mo.", so "12 мес." gives "12
        // mo.". Without the trailing dot the text does not match this pattern.
        Regex("^(\\d+) мес\\.$").matchEntire(text)?.let { return "${it.groupValues[1]} mo." }
        // "50 ГБ / мес." becomes "50 GB / mo.". The spaces around the slash must be present
        // exactly as written for the match to succeed.
        Regex("^(\\d+) ГБ / мес\\.$").matchEntire(text)?.let { return "${it.groupValues[1]} GB / mo." }
        // The greedy first group backtracks to the last ", N мес." in the text, so a plan name
        // containing commas is kept whole. The name is copied untranslated: "На сайте выберите:
        // Стандарт, 12 мес." gives "On the website, choose: Стандарт, 12 mo.".
        Regex("^На сайте выберите: (.+), (\\d+) мес\\.$").matchEntire(text)?.let { m ->
            return "On the website, choose: ${m.groupValues[1]}, ${m.groupValues[2]} mo."
        }
        // "Осталось примерно 3 мин." becomes "About 3 min left". The fixed "less than a minute"
        // wording is a separate exact-table entry, not this pattern.
        Regex("^Осталось примерно (\\d+) мин\\.$").matchEntire(text)?.let { return "About ${it.groupValues[1]} min left" }
        // Both counts are carried over in their original order: "Проверка завершена: работают 8,
        // недоступны 2" gives "Check complete: 8 working, 2 unavailable".
        Regex("^Проверка завершена: работают (\\d+), недоступны (\\d+)$").matchEntire(text)?.let { m ->
            return "Check complete: ${m.groupValues[1]} working, ${m.groupValues[2]} unavailable"
        }
        // All three counts are required, and so is the full trailing hint sentence, including its
        // final dot. "работают 5, недоступны 1, не проверено 4" ends up as "5 working, 1
        // unavailable, 4 not checked", followed by the English hint.
        Regex("^Проверка остановлена: работают (\\d+), недоступны (\\d+), не проверено (\\d+)\\. Нажмите «Пинг», чтобы продолжить с непроверенных\\.$").matchEntire(text)?.let { m ->
            return "Check stopped: ${m.groupValues[1]} working, ${m.groupValues[2]} unavailable, ${m.groupValues[3]} not checked. Tap “Test” to continue with the unchecked ones."
        }
        // The server name between the guillemets is copied as is and can contain any characters.
        // Because the regex backtracks, it still matches when the name itself contains a closing
        // guillemet.
        Regex("^Сервер «(.+)» не прошёл последнюю проверку, выбрать его нельзя\\. Нажмите «Пинг», чтобы проверить заново\\.$").matchEntire(text)?.let {
            return "Server “${it.groupValues[1]}” failed the last check and cannot be selected. Tap “Test” to check again."
        }
        // "Проверено 3 из 10" becomes "Checked 3 of 10". Progress numbers pass through unchanged,
        // including a count larger than the total.
        Regex("^Проверено (\\d+) из (\\d+)$").matchEntire(text)?.let { return "Checked ${it.groupValues[1]} of ${it.groupValues[2]}" }
        // Accepts all three Russian noun forms, but unlike the plain server-count pattern it has
        // no singular branch. The English output always reads "servers", so "Подписка обновлена ·
        // 1 сервер" gives "Subscription updated · 1 servers".
        Regex("^Подписка обновлена · (\\d+) сервер(?:а|ов)?$").matchEntire(text)?.let { return "Subscription updated · ${it.groupValues[1]} servers" }
        // "Пинг · 5 ок · 2 недоступны" becomes "Test complete · 5 online · 2 unavailable". This
        // runs before the " · " splitter, which would not recognize the numeric parts of this
        // text.
        Regex("^Пинг · (\\d+) ок · (\\d+) недоступны$").matchEntire(text)?.let { m -> return "Test complete · ${m.groupValues[1]} online · ${m.groupValues[2]} unavailable" }
        // "Пинг готов · 7 серверов" becomes "Test complete · 7 servers online". Only the
        // "серверов" form is accepted here.
        Regex("^Пинг готов · (\\d+) серверов$").matchEntire(text)?.let { return "Test complete · ${it.groupValues[1]} servers online" }
        // This sentence starts with a capital "До", so the lowercase "до " prefix does not take it
        // first. "До 5 устройств на подписку. …" becomes "Up to 5 devices per subscription. …",
        // with the count carried over.
        Regex("^До (\\d+) устройств на подписку\\. Показаны только активные устройства, которые занимают слот\\.$").matchEntire(text)?.let { return "Up to ${it.groupValues[1]} devices per subscription. Only active devices using a slot are shown." }
        // Whatever precedes " · карта / СБП" is kept verbatim, for example a provider or plan
        // name. This regex must stay ahead of the splitter: there the part "карта / СБП" has no
        // table entry and would stay Russian.
        Regex("^(.+) · карта / СБП$").matchEntire(text)?.let { return "${it.groupValues[1]} · card / instant bank transfer" }
        // The leading label before the colon is copied untranslated. Only the fixed Russian tail
        // is replaced, and the final dot is required for a match.
        Regex("^(.+): разовая оплата без дальнейших списаний\\.$").matchEntire(text)?.let { return "${it.groupValues[1]}: one-time payment with no future charges." }
        // The captured name of the payment page owner is inserted unchanged into the English
        // sentence, between "secure" and "page".
        Regex("^Реквизиты вводятся на защищённой странице (.+) — мы их не видим и не храним\\.$").matchEntire(text)?.let { return "Payment details are entered on the secure ${it.groupValues[1]} page. We never see or store them." }
        // The greedy group takes everything before " ₽/мес", so "299 ₽/мес" gives "299 ₽/mo" and
        // "от 299 ₽/мес" gives "от 299 ₽/mo". Any Russian words before the price stay as they are.
        Regex("^(.+) ₽/мес$").matchEntire(text)?.let { return "${it.groupValues[1]} ₽/mo" }
        // [^·]+ stops the region name at the first middle dot, so only "Регион <name> · риск
        // <word>" with exactly one separator matches. Three risk words are mapped. Any other word
        // passes through untranslated but still gets " network" appended: "Регион Европа · риск
        // средний" gives "Region Европа · medium network". The region name itself is never
        // translated.
        Regex("^Регион ([^·]+) · риск (.+)$").matchEntire(text)?.let { m ->
            val risk = when (m.groupValues[2]) {
                "открытый" -> "open"
                "ограниченный" -> "restricted"
                "средний" -> "medium"
                else -> m.groupValues[2]
            }
            // trim removes spaces the greedy group captured before the " · " separator, for
            // example when the input has two spaces there. The region name is otherwise inserted
            // exactly as given.
            return "Region ${m.groupValues[1].trim()} · $risk network"
        }
        // Reached only after every earlier step missed. It returns null when no country name is
        // recognized, and then control falls through to the splitting step.
        translateCountryTitle(text)?.let { return it }
        if (text.contains(" · ")) {
            // Translate each " · "-separated part on its own.
            return text.split(" · ").joinToString(" · ") { part ->
                val translatedPart = english[part]
                    ?: english["$part."]?.removeSuffix(".")
                    ?: if (part.startsWith("Регион ")) "Region ${part.removePrefix("Регион ")}"
                    else if (part.startsWith("риск ")) when (part.removePrefix("риск ")) {
                        "открытый" -> "open"
                        "ограниченный" -> "restricted"
                        "средний" -> "medium"
                        else -> part.removePrefix("риск ")
                    } + " network"
                    else part
                // Each part tries, in order: the exact table; the table with a "." appended, with
                // the dot removed from the result; a "Регион " prefix; a "риск " prefix; and
                // otherwise the part unchanged. For example, "Онлайн · Рекомендуем" gives "Online
                // · Recommended". "Разовая оплата без дальнейших списаний · X" gives "One-time
                // payment with no future charges · X". Country names are not looked up per part,
                // so "Германия · Онлайн" gives "Германия · Online".
                translatedPart
            }
        }
        // Text with no match at any step is returned exactly as received, so the screen shows the
        // Russian string.
        return text
    }

    // How many translation keys each language covers.
    internal fun keyCount(language: AppLanguage): Int = when (language) {
        // Russian needs no entries, because translate returns Russian text unchanged before any
        // lookup.
        AppLanguage.RU -> 0
        // This counts distinct keys in the exact-match table only. A key written twice counts
        // once. The country table, the prefix list and the regex patterns are not included, even
        // though they also produce English text.
        AppLanguage.EN -> english.size
        // Both languages delegate their count to the same object that translate uses for them.
        AppLanguage.KK, AppLanguage.KY -> CentralAsianTranslations.keyCount(language)
    }

    /** Russian country names mapped to their English titles. */
    private val englishCountries = mapOf(
        "Австралия" to "Australia",
        "Австрия" to "Austria",
        "Азербайджан" to "Azerbaijan",
        "Албания" to "Albania",
        "Аргентина" to "Argentina",
        "Армения" to "Armenia",
        "Беларусь" to "Belarus",
        "Бельгия" to "Belgium",
        "Болгария" to "Bulgaria",
        "Бразилия" to "Brazil",
        "Великобритания" to "United Kingdom",
        "Венгрия" to "Hungary",
        "Вьетнам" to "Vietnam",
        "Германия" to "Germany",
        "Гонконг" to "Hong Kong",
        "Греция" to "Greece",
        "Грузия" to "Georgia",
        "Дания" to "Denmark",
        "Египет" to "Egypt",
        "Израиль" to "Israel",
        "Индия" to "India",
        "Индонезия" to "Indonesia",
        "Ирландия" to "Ireland",
        "Исландия" to "Iceland",
        "Испания" to "Spain",
        "Италия" to "Italy",
        "Казахстан" to "Kazakhstan",
        "Канада" to "Canada",
        "Кипр" to "Cyprus",
        "Китай" to "China",
        "Латвия" to "Latvia",
        "Литва" to "Lithuania",
        "Люксембург" to "Luxembourg",
        "Малайзия" to "Malaysia",
        "Мексика" to "Mexico",
        "Молдова" to "Moldova",
        "Нидерланды" to "Netherlands",
        "Новая Зеландия" to "New Zealand",
        "Норвегия" to "Norway",
        "ОАЭ" to "UAE",
        "Польша" to "Poland",
        "Португалия" to "Portugal",
        "Россия" to "Russia",
        "Румыния" to "Romania",
        "Сербия" to "Serbia",
        "Сингапур" to "Singapore",
        "Словакия" to "Slovakia",
        "Словения" to "Slovenia",
        "США" to "USA",
        "Таиланд" to "Thailand",
        "Турция" to "Turkey",
        "Украина" to "Ukraine",
        "Филиппины" to "Philippines",
        "Финляндия" to "Finland",
        "Франция" to "France",
        "Хорватия" to "Croatia",
        "Чехия" to "Czechia",
        "Чили" to "Chile",
        "Швейцария" to "Switzerland",
        "Швеция" to "Sweden",
        "Эстония" to "Estonia",
        "Южная Корея" to "South Korea",
        "ЮАР" to "South Africa",
        "Япония" to "Japan",
    )

    /**
     * Translates a title of the form "[prefix ]country[ · N]". The prefix may be a leading
     * token (such as a flag) or the first word of a two-word country name.
     */
    private fun translateCountryTitle(text: String): String? {
        // Group 1 is an optional leading non-space token plus one space. Group 2 is the lazy name
        // up to an optional " · digits" ending, which is group 3. Text that has a middle dot with
        // anything but digits after it fails the whole match and returns null. For example,
        // "Германия · Онлайн" returns null.
        val result = Regex("^(\\S+ )?([^·]+?)( · \\d+)?$").matchEntire(text) ?: return null
        // Kotlin reports a group that did not take part in the match as an empty string. For plain
        // "Германия", the optional token cannot match without a following space, so the prefix is
        // "".
        val prefix = result.groupValues[1]
        // The suffix is either empty or " · N", and it is appended unchanged in both outcomes.
        // "Германия · 2" yields "Germany · 2".
        val suffix = result.groupValues[3]
        // The first try treats group 1 as a separate token, such as a flag, and keeps it in front
        // of the English name: "<token> Германия" becomes "<token> Germany". For a two-word name
        // like "Новая Зеландия", the regex takes "Новая " as the prefix and leaves "Зеландия",
        // which misses here.
        englishCountries[result.groupValues[2]]?.let { return prefix + it + suffix }
        // The second try joins the prefix back onto the name, so "Новая Зеландия" is found as "New
        // Zealand" and nothing is prefixed. If neither try hits, let is never run and the function
        // returns null.
        return englishCountries[prefix + result.groupValues[2]]?.let { it + suffix }
    }
}
