package org.seldato.app

/**
 * Every string the user can see, in two languages. Both tables construct
 * the same type, so a phrase present in one and missing from the other
 * does not compile.
 *
 * Phrases that take a value are functions, so each language formats its
 * own numbers and plurals.
 */
data class Strings(
    // ── Actions ──────────────────────────────────────────────────────
    val connect: String,
    val disconnect: String,
    val hide: String,
    val show: String,
    val copy: String,
    val share: String,
    val cancel: String,
    val remove: String,
    val back: String,
    val download: String,
    val copyLink: String,

    // ── Status ───────────────────────────────────────────────────────
    val connected: String,
    val connecting: String,
    val reconnecting: String,
    val blocked: String,
    val leaked: String,
    val failed: String,
    val idle: String,
    val switchToAutomatic: String,
    val setupHint: String,
    val noSetupHint: String,

    // ── Warnings ─────────────────────────────────────────────────────
    val notificationsOffTitle: String,
    val notificationsOffBody: String,
    val turnOnNotifications: String,
    val importLinkTitle: String,
    val importLinkBody: String,
    val importLink: String,

    // ── Subscription card ────────────────────────────────────────────
    val subscription: String,
    val activeUntil: (String) -> String,
    val graceHeading: String,
    val suspendedHeading: String,
    val expiredOn: (String) -> String,
    val usedMax: (Long, Long) -> String,
    val maxDevices: (Long) -> String,
    val accountRef: (String) -> String,
    val updateHeading: String,
    val forceUpdateHeading: String,
    val requiredUpdateBody: (String, String) -> String,
    val availableUpdateBody: (String, String) -> String,
    val updateInstallNote: String,

    // ── Devices ──────────────────────────────────────────────────────
    val devices: String,
    val deviceUsage: (Long) -> String,
    val leftUnused: (Long) -> String,
    val freeSlots: (Long) -> String,
    val thisDevice: String,
    val removedDevice: String,
    val slotInUse: String,
    val otherDevices: (Long) -> String,
    val otherDevicesCaption: String,
    val unusedCodes: (Long) -> String,
    val unusedCodesCaption: String,
    val freePlural: (Long) -> String,
    val availableHeading: String,
    val availableBody: String,

    // ── Removal ──────────────────────────────────────────────────────
    val removeThisDevice: String,
    val removeThisDeviceBody: String,
    val removing: String,

    // ── Location ─────────────────────────────────────────────────────
    val location: String,
    val automatic: String,
    val automaticBody: String,
    val chosenCountryBody: String,
    val pingCaption: String,
    val pingHelp: String,
    val loadingServers: String,
    val noServers: String,

    // ── Location panel ───────────────────────────────────────────────
    val locationHelp: String,
    val measuring: String,
    val unreachable: String,
    val pingMs: (Int) -> String,

    // ── Split tunnelling ─────────────────────────────────────────────
    val splitTunnel: String,
    val allApps: String,
    val appsBypassing: (Int) -> String,
    val splitTunnelCaption: String,
    val splitTunnelWarning: String,
    val splitHelp: String,
    val appsCaption: String,
    val loadingApps: String,
    val splitChangeNote: String,

    // ── Setup ────────────────────────────────────────────────────────
    val setUpThisDevice: String,
    val openSetupLinkBody: String,
    val joiningHow: String,
    val iHaveASubscriptionCode: String,
    val iHaveAnActivationCode: String,
    val subscriptionCodeHelp: String,
    val subscriptionCode: String,
    val sending: String,
    val activate: String,
    val yourAccountNumber: String,
    val writeItDownNow: String,
    val accountNumberRecoveryNote: String,
    val writtenItDown: String,
    val settingUp: String,
    val subscriptionAccepted: String,
    val activationPending: String,
    val activationPendingWarning: String,
    val startOverWithAnotherCode: String,
    val readyToActivate: String,
    val activatingDevice: String,
    val activateThisDevice: String,
    val systemSettingCaption: String,
    val advancedCaption: String,
    val advanced: String,
    val transportHeading: String,
    val transportNoteAuto: String,
    val transportInUse: (String) -> String,
    val killSwitch: String,
    val killSwitchBody: String,
    val openVpnSettings: String,
    val accountNumber: String,
    val accountNumberBody: String,
    val enrollAnotherKey: String,

    // ── Enrolment statuses ───────────────────────────────────────────
    val enrollAccepted: String,
    val enrollApproved: String,
    val enrollDeviceLimit: (Long, Long) -> String,
    val enrollRejected: String,
    val enrollStillPending: String,

    // ── Manual enrolment ─────────────────────────────────────────────
    val enrollInstructions: String,
    val keyPrefix: (String) -> String,
    val copyKey: String,
    val activationCodeHeading: String,
    val enrollThisDevice: String,
    val couldNotEnroll: String,
    val autoSubmitUnavailable: String,

    // ── Top-ups ──────────────────────────────────────────────────────
    val addAnotherDevice: String,
    val topUpBody: String,
    val topUpLastFailed: String,
    val gettingCodes: String,
    val getActivationCode: String,
    val registeringCodes: (Int) -> String,
    val eachCodeUsedOnce: String,

    // ── Failures ─────────────────────────────────────────────────────
    val errInvalidToken: String,
    val errRedeemUnavailable: String,
    val errAccountStoreFailed: String,
    val errNetworkNothingSaved: String,
    val errInvalidAccountNumber: String,
    val errNoTopUpAvailable: String,
    val errDeviceLimitReached: String,
    val errAccountNotFound: String,
    val errNetwork: String,
    val errAccountNotOnDevice: String,
    val errSignedRequestFailed: String,
    val errAccountNumberRequired: String,
    val errRequestFailed: String,

    // ── Other ────────────────────────────────────────────────────────
    val sendEnrollmentRequest: String,
    val vpnServiceLabel: String,
)

// ── English ───────────────────────────────────────────────────────────

internal val EN = Strings(
    connect = "Connect",
    disconnect = "Disconnect",
    hide = "Hide",
    show = "Show",
    copy = "Copy",
    share = "Share",
    cancel = "Cancel",
    remove = "Remove",
    back = "← Back",
    download = "Download",
    copyLink = "Copy link",
    connected = "Connected",
    connecting = "Connecting…",
    reconnecting = "Reconnecting…",
    blocked = "Blocked (kill-switch)",
    leaked = "Leak",
    failed = "Error",
    idle = "Not connected",
    switchToAutomatic = "Switch to automatic",
    setupHint = "Enroll this device below to get access.",
    noSetupHint = "Open the setup link your operator sent you to get started.",
    notificationsOffTitle = "Notifications are off",
    notificationsOffBody =
        "Without them the tunnel runs with nothing in the notification " +
            "shade — no status, and no way to disconnect without opening " +
            "the app.",
    turnOnNotifications = "Turn on notifications",
    importLinkTitle = "Use the settings from this link?",
    importLinkBody =
        "They replace this app's connection settings and decide which " +
            "servers your traffic goes through. Accept only a link your " +
            "operator sent you.",
    importLink = "Use them",
    subscription = "Subscription",
    activeUntil = { "Active until $it" },
    graceHeading = "Payment overdue — access ends soon",
    suspendedHeading = "Suspended",
    expiredOn = { "Expired on $it" },
    usedMax = { used, max ->
        "$used of $max ${if (max == 1L) "device" else "devices"}"
    },
    maxDevices = { max -> "$max ${if (max == 1L) "device" else "devices"}" },
    accountRef = { "account ref $it" },
    updateHeading = "Update available",
    forceUpdateHeading = "Update required",
    requiredUpdateBody = { current, latest ->
        "This version ($current) may stop working. Version $latest is available."
    },
    availableUpdateBody = { latest, current ->
        "Version $latest is available. You have $current."
    },
    updateInstallNote =
        "It installs over this one — your subscription and this device " +
            "stay as they are.",
    devices = "Device slots",
    deviceUsage = { n -> "$n in use" },
    leftUnused = { n -> "$n unused code${if (n == 1L) "" else "s"}" },
    freeSlots = { n -> "$n free" },
    thisDevice = "This device",
    removedDevice = "Removed — this device no longer uses a slot. " +
        "Enrol again with an activation code when you want it back.",
    slotInUse = "Using one slot on this subscription",
    otherDevices = { n -> "$n other device${if (n == 1L) "" else "s"}" },
    otherDevicesCaption = "Each is removed from that device itself",
    unusedCodes = { n ->
        "$n unused activation code${if (n == 1L) "" else "s"}"
    },
    unusedCodesCaption = "Each holds a slot until it is used",
    freePlural = { n -> "$n free" },
    availableHeading = "Available for another device",
    availableBody = "A slot is used by a device, or by an activation code " +
        "nobody has used yet.",
    removeThisDevice = "Remove this device?",
    removeThisDeviceBody = "This device will lose access within a few " +
        "minutes and its slot becomes free. To use this device again you " +
        "will need a new activation code from your subscription.",
    removing = "Removing…",
    location = "Location",
    automatic = "Automatic",
    automaticBody = "Best available server, switching freely if one is blocked",
    chosenCountryBody = "Only this country will be used",
    pingCaption = "Response time, measured through the current tunnel — " +
        "useful for comparing servers, not as a true round trip.",
    pingHelp = "Response time from this device. Lower is faster.",
    loadingServers = "Loading the server list…",
    noServers = "No servers are being offered right now. Automatic will " +
        "still use whatever the app can reach.",
    locationHelp =
        "Automatic copes best with a blocked network: it can use any " +
            "server and move between them freely. Choosing a country " +
            "restricts you to that country — if none of its servers are " +
            "reachable, the connection fails rather than moving you " +
            "somewhere you did not choose.",
    measuring = "Measuring…",
    unreachable = "Unavailable",
    pingMs = { ms -> "$ms ms" },
    splitTunnel = "Apps outside the tunnel",
    allApps = "None — everything goes through the tunnel",
    appsBypassing = { n ->
        "$n app${if (n == 1) "" else "s"} bypass the tunnel"
    },
    splitTunnelCaption = "Useful for apps that refuse to work over a VPN",
    splitTunnelWarning = "They connect directly and see your real address",
    splitHelp =
        "Some Russian services refuse connections that arrive from a " +
            "datacenter address, which is where every VPN's servers are. " +
            "Tick an app here and it connects directly instead, so it " +
            "works while the tunnel stays on for everything else.",
    appsCaption = "A ticked app is not protected. It sees your real " +
        "address, and your network operator sees where it connects.",
    loadingApps = "Reading the list of apps…",
    splitChangeNote = "Changes apply when the tunnel reconnects — which " +
        "happens by itself when you leave this screen while connected.",
    setUpThisDevice = "Set up this device",
    openSetupLinkBody = "This app has no server settings yet. Open the setup " +
        "link your operator sent you.",
    joiningHow = "Choose how you are joining.",
    iHaveASubscriptionCode = "I have a subscription code",
    iHaveAnActivationCode = "I have an activation code",
    subscriptionCodeHelp = "Enter the code you were given. It is spent once and " +
        "becomes a subscription belonging to this device.",
    subscriptionCode = "Subscription code",
    sending = "Sending…",
    activate = "Activate",
    yourAccountNumber = "Your account number",
    writeItDownNow = "Write this down now, on paper. It is what proves the " +
        "subscription is yours, and what you need to add another device " +
        "or renew. We do not have it and cannot look it up: it exists " +
        "only on this phone, so losing the phone loses it.",
    accountNumberRecoveryNote = "You can see it again under Advanced on this " +
        "phone — but only on this phone.",
    writtenItDown = "I have written it down somewhere safe",
    settingUp = "Setting up your subscription…",
    subscriptionAccepted = "Your code was accepted. The subscription becomes " +
        "usable once it is confirmed, which can take a few minutes. You do " +
        "not need to do anything: this screen keeps checking and moves on " +
        "by itself. Closing the app is safe too.",
    activationPending = "This device is set up — press Connect. (The " +
        "confirmation did not arrive, but your subscription shows this " +
        "device as active, which is what matters.)",
    activationPendingWarning = "Still waiting. This is unusual — starting " +
        "over will use one of your device slots, so only do it if it " +
        "stays like this.",
    startOverWithAnotherCode = "Start over with a new code",
    readyToActivate = "Your subscription is ready. Activate this device to " +
        "start using it.",
    activatingDevice = "Activating…",
    activateThisDevice = "Activate this device",
    systemSettingCaption = "An Android system setting",
    advancedCaption = "Transport, account number, device key",
    advanced = "Advanced",
    transportHeading = "Transport",
    transportNoteAuto = "Automatic tries each until one works. Pin one only " +
        "to test.",
    transportInUse = { "Currently carrying traffic over $it." },
    killSwitch = "Kill-switch",
    killSwitchBody = "Android will not let this app block traffic itself — " +
        "it is a system setting. Turn on “Always-on VPN” and “Block " +
        "connections without VPN”.",
    openVpnSettings = "Open VPN settings",
    accountNumber = "Account number",
    accountNumberBody = "Not needed to see your subscription — that appears " +
        "by itself. This is the credential for MANAGING the account: it " +
        "adds devices, and you enter it here if a device ever shows no " +
        "subscription. Never give it to anyone — support asks for the " +
        "six-character account ref instead.",
    enrollAnotherKey = "Enroll another key",
    enrollAccepted = "Submitted. Waiting for approval — this usually takes " +
        "about a minute.",
    enrollApproved = "Approved. The servers pick this up within a few minutes " +
        "— tap Connect; it keeps trying until they do.",
    enrollDeviceLimit = { used, max ->
        "Device limit reached — $used of your $max slots are in use. " +
            "Remove an old device (in the app on that device), then " +
            "activate this one again with a new activation code."
    },
    enrollRejected = "This device was not approved. Get a new activation code, " +
        "or write to support.",
    enrollStillPending = "Still waiting for the servers to confirm this " +
        "device. That is normal: a code registered a moment ago is not " +
        "known to them yet, and they keep retrying for up to half an hour " +
        "on their own. Nothing to do — Connect keeps trying too.",
    enrollInstructions = "Paste the activation code and tap Enroll. This " +
        "device made its own key; the key itself never leaves the phone.",
    keyPrefix = { "Key: $it" },
    copyKey = "Copy key",
    activationCodeHeading = "Activation code",
    enrollThisDevice = "Enroll this device",
    couldNotEnroll = "Could not enroll — check the code.",
    autoSubmitUnavailable = "Auto-submit is unavailable — send this request " +
        "to the operator:",
    addAnotherDevice = "Add another device",
    topUpBody = "Gets one activation code for a device you want to add. " +
        "Press again for another, as long as your subscription has a free " +
        "slot. Each code works once.",
    topUpLastFailed = "The last code never registered — the request did not " +
        "reach the servers. Nothing was charged and no slot was used. " +
        "Try again, ideally on a different network.",
    gettingCodes = "Collecting…",
    getActivationCode = "Get an activation code",
    registeringCodes = { n ->
        "Registering $n code${if (n == 1) "" else "s"}… this usually takes " +
            "a few minutes, because billing publishes on its own schedule. " +
            "They are saved on this device — leaving this screen or " +
            "closing the app will not lose them."
    },
    eachCodeUsedOnce = "Enter one of these on each device you want to add. " +
        "Send by messenger or type it in; never paste a seldato:// link " +
        "into a browser.",
    errInvalidToken = "That code is not valid — check for a typo.",
    errRedeemUnavailable = "This build cannot redeem codes.",
    errAccountStoreFailed = "Could not save the account number on this " +
        "device, so nothing was sent.",
    errNetworkNothingSaved = "Could not reach the service. Nothing was " +
        "lost — try again when you have a connection.",
    errInvalidAccountNumber = "That account number is not valid — check " +
        "for a typo.",
    errNoTopUpAvailable = "This subscription cannot add a device right " +
        "now — it may have expired.",
    errDeviceLimitReached = "All the device slots on this subscription " +
        "are in use — by devices already enrolled, or by codes not yet " +
        "used. Remove a device you no longer use, or use a code you " +
        "already have.",
    errAccountNotFound = "Your account is not visible yet. It can take a " +
        "while after signing up.",
    errNetwork = "Could not reach the service. Try again when you have a " +
        "connection.",
    errAccountNotOnDevice = "No account on this device yet.",
    errSignedRequestFailed = "Could not submit the enrollment — try again.",
    errAccountNumberRequired = "Enter your account number below first.",
    errRequestFailed = "Could not reach the service. Check your " +
        "connection and try again.",
    sendEnrollmentRequest = "Send enrollment request",
    vpnServiceLabel = "VPN status",
)

// ── Russian ───────────────────────────────────────────────────────────

internal val RU = Strings(
    connect = "Подключиться",
    disconnect = "Отключиться",
    hide = "Свернуть",
    show = "Показать",
    copy = "Копировать",
    share = "Отправить",
    cancel = "Отмена",
    remove = "Удалить",
    back = "← Назад",
    download = "Скачать",
    copyLink = "Копировать ссылку",
    connected = "Подключено",
    connecting = "Подключение…",
    reconnecting = "Переподключение…",
    blocked = "Трафик заблокирован (защита от утечек)",
    leaked = "Утечка",
    failed = "Ошибка",
    idle = "Не подключено",
    switchToAutomatic = "Переключить на автоматический выбор",
    setupHint = "Активируйте это устройство ниже — без этого доступа нет.",
    noSetupHint = "Откройте ссылку с настройками, которую вам прислали.",
    notificationsOffTitle = "Уведомления выключены",
    notificationsOffBody =
        "Без них туннель работает, но в шторке ничего нет: не видно " +
            "состояния и негде отключиться, не открывая приложение.",
    turnOnNotifications = "Включить уведомления",
    importLinkTitle = "Применить настройки из ссылки?",
    importLinkBody =
        "Они заменят настройки подключения и определят, через какие " +
            "серверы пойдёт ваш трафик. Принимайте только ссылку от " +
            "вашего оператора.",
    importLink = "Применить",
    subscription = "Подписка",
    activeUntil = { "Активна до $it" },
    graceHeading = "Платёж просрочен — доступ скоро закончится",
    suspendedHeading = "Приостановлена",
    expiredOn = { "Закончилась $it" },
    usedMax = { used, max ->
        "$used из $max ${ruPlural(max, "устройства", "устройств", "устройств")}"
    },
    maxDevices = { max ->
        "$max ${ruPlural(max, "устройство", "устройства", "устройств")}"
    },
    accountRef = { "код учётной записи $it" },
    updateHeading = "Есть обновление",
    forceUpdateHeading = "Нужно обновить",
    requiredUpdateBody = { current, latest ->
        "Эта версия ($current) может перестать работать. Доступна версия $latest."
    },
    availableUpdateBody = { latest, current ->
        "Доступна версия $latest. У вас $current."
    },
    updateInstallNote =
        "Оно ставится поверх этой версии — подписка и это устройство " +
            "остаются как есть.",
    devices = "Места для устройств",
    deviceUsage = { n -> "занято: $n" },
    leftUnused = { n ->
        val word = ruPlural(n, "неиспользованный код", "неиспользованных кода",
            "неиспользованных кодов")
        "$n $word"
    },
    freeSlots = { n -> "свободно: $n" },
    thisDevice = "Это устройство",
    removedDevice = "Удалено — место больше не занято. Чтобы вернуть " +
        "устройство, активируйте его заново новым кодом.",
    slotInUse = "Занимает одно место в подписке",
    otherDevices = { n ->
        val word = ruPlural(n, "устройство", "устройства", "устройств")
        "ещё $n $word"
    },
    otherDevicesCaption = "Каждое удаляется с него самого",
    unusedCodes = { n ->
        val word = ruPlural(n, "неиспользованный код активации",
            "неиспользованных кода активации",
            "неиспользованных кодов активации")
        "$n $word"
    },
    unusedCodesCaption = "Каждый держит место, пока не использован",
    freePlural = { n -> "свободно: $n" },
    availableHeading = "Можно добавить ещё одно устройство",
    availableBody = "Место занимает либо устройство, либо код активации, " +
        "который ещё никто не использовал.",
    removeThisDevice = "Удалить это устройство?",
    removeThisDeviceBody = "Устройство потеряет доступ в течение нескольких " +
        "минут, а его место освободится. Чтобы пользоваться им снова, " +
        "понадобится новый код активации из вашей подписки.",
    removing = "Удаляем…",
    location = "Страна выхода",
    automatic = "Автоматически",
    automaticBody = "Лучший доступный сервер, со свободным переключением, " +
        "если какой-то заблокирован",
    chosenCountryBody = "Будет использоваться только эта страна",
    pingCaption = "Время отклика, измеренное через текущий туннель — " +
        "годится для сравнения серверов между собой, но это не настоящее " +
        "время до сервера.",
    pingHelp = "Время отклика с этого устройства. Меньше — быстрее.",
    loadingServers = "Загружаем список серверов…",
    noServers = "Сейчас серверы не предлагаются. В автоматическом режиме " +
        "приложение всё равно использует то, до чего дотянется.",
    locationHelp =
        "С блокировками лучше всего справляется автоматический выбор: он " +
            "может взять любой сервер и свободно переключаться между ними. " +
            "Выбор страны — жёсткое ограничение: если ни один её сервер " +
            "недоступен, соединение не поднимется, но вас не выпустит там, " +
            "где вы не выбирали.",
    measuring = "Измеряем…",
    unreachable = "Нет ответа",
    pingMs = { ms -> "$ms мс" },
    splitTunnel = "Приложения вне туннеля",
    allApps = "Нет — всё идёт через туннель",
    appsBypassing = { n ->
        val word = ruPlural(
            n.toLong(),
            "приложение идёт",
            "приложения идут",
            "приложений идут",
        )
        "$n $word мимо туннеля"
    },
    splitTunnelCaption = "Пригодится для приложений, которые отказываются " +
        "работать через VPN",
    splitTunnelWarning = "Они подключаются напрямую и видят ваш настоящий адрес",
    splitHelp =
        "Часть российских сервисов не принимает соединения с адресов " +
            "дата-центров, а серверы любого VPN находятся именно там. " +
            "Отметьте приложение здесь — и оно будет подключаться " +
            "напрямую, пока остальное идёт через туннель.",
    appsCaption =
        "Отмеченное приложение не защищено. Оно видит ваш настоящий адрес, " +
            "а ваш оператор связи видит, куда оно подключается.",
    loadingApps = "Читаем список приложений…",
    splitChangeNote =
        "Изменения применяются при переподключении туннеля — оно произойдёт " +
            "само, когда вы выйдете с этого экрана при включённом подключении.",
    setUpThisDevice = "Настройка этого устройства",
    openSetupLinkBody = "У приложения ещё нет настроек серверов. Откройте " +
        "ссылку с настройками, которую вам прислали.",
    joiningHow = "Выберите, как вы подключаетесь.",
    iHaveASubscriptionCode = "У меня код подписки",
    iHaveAnActivationCode = "У меня код активации",
    subscriptionCodeHelp = "Введите выданный вам код. Он используется один раз и " +
        "становится подпиской, привязанной к этому устройству.",
    subscriptionCode = "Код подписки",
    sending = "Отправляем…",
    activate = "Активировать",
    yourAccountNumber = "Ваш номер учётной записи",
    writeItDownNow = "Запишите его прямо сейчас, на бумаге. Это " +
        "подтверждение, что подписка ваша, и он нужен, чтобы добавить " +
        "устройство или продлить. У нас его нет и восстановить мы его " +
        "не можем: он существует только на этом телефоне, и вместе с " +
        "телефоном теряется.",
    accountNumberRecoveryNote = "Посмотреть его снова можно в разделе " +
        "«Дополнительно» — но только на этом телефоне.",
    writtenItDown = "Я записал его в надёжном месте",
    settingUp = "Оформляем подписку…",
    subscriptionAccepted = "Код принят. Подписка заработает, когда её " +
        "подтвердят — это может занять несколько минут. Делать ничего " +
        "не нужно: экран сам проверяет и пойдёт дальше. Закрыть " +
        "приложение тоже можно.",
    activationPending = "Устройство настроено — нажмите «Подключиться». " +
        "(Подтверждение не пришло, но в вашей подписке это устройство " +
        "значится активным, а это и важно.)",
    activationPendingWarning = "Всё ещё ждём. Это необычно долго — начать " +
        "заново значит занять ещё одно место для устройства, так что " +
        "делайте это, только если ничего не меняется.",
    startOverWithAnotherCode = "Начать заново с новым кодом",
    readyToActivate = "Подписка готова. Активируйте это устройство, " +
        "чтобы начать.",
    activatingDevice = "Активируем…",
    activateThisDevice = "Активировать это устройство",
    systemSettingCaption = "Системная настройка Android",
    advancedCaption = "Транспорт, номер учётной записи, ключ устройства",
    advanced = "Дополнительно",
    transportHeading = "Транспорт",
    transportNoteAuto = "В автоматическом режиме приложение пробует все по " +
        "очереди. Фиксируйте один только для проверки.",
    transportInUse = { "Сейчас трафик идёт через $it." },
    killSwitch = "Защита от утечек",
    killSwitchBody = "Android не даёт приложению блокировать трафик самому " +
        "— это системная настройка. Включите «Постоянный VPN» и " +
        "«Блокировать соединения без VPN».",
    openVpnSettings = "Открыть настройки VPN",
    accountNumber = "Номер учётной записи",
    accountNumberBody = "Чтобы видеть подписку, он не нужен — она появляется " +
        "сама. Это доступ к УПРАВЛЕНИЮ подпиской: им добавляются " +
        "устройства, и его вводят здесь, если на устройстве вдруг не " +
        "отображается подписка. Никому его не сообщайте — поддержке " +
        "достаточно шестизначного кода учётной записи.",
    enrollAnotherKey = "Активировать другой ключ",
    enrollAccepted = "Отправлено. Ждём подтверждения — обычно это около минуты.",
    enrollApproved = "Подтверждено. Серверы узнают об этом в течение нескольких " +
        "минут — нажимайте «Подключиться», приложение будет пробовать, " +
        "пока не получится.",
    enrollDeviceLimit = { used, max ->
        "Достигнут предел устройств — занято $used из $max. Удалите " +
            "старое устройство (в приложении на нём самом), потом " +
            "активируйте это заново новым кодом активации."
    },
    enrollRejected = "Это устройство не подтверждено. Получите новый код " +
        "активации или напишите в поддержку.",
    enrollStillPending = "Всё ещё ждём подтверждения от серверов. Это " +
        "нормально: код, зарегистрированный только что, им ещё неизвестен, " +
        "и они сами повторяют попытки до получаса. Делать ничего не нужно " +
        "— «Подключиться» тоже продолжает пробовать.",
    enrollInstructions = "Вставьте код активации и нажмите «Активировать». " +
        "Устройство создало собственный ключ; сам ключ телефон не покидает.",
    keyPrefix = { "Ключ: $it" },
    copyKey = "Копировать ключ",
    activationCodeHeading = "Код активации",
    enrollThisDevice = "Активировать это устройство",
    couldNotEnroll = "Не удалось активировать — проверьте код.",
    autoSubmitUnavailable = "Автоматическая отправка недоступна — передайте " +
        "оператору этот запрос:",
    addAnotherDevice = "Добавить ещё устройство",
    topUpBody = "Выдаёт один код активации для устройства, которое вы хотите " +
        "добавить. Нажмите ещё раз для следующего, пока в подписке есть " +
        "свободные места. Каждый код работает один раз.",
    topUpLastFailed = "Последний код так и не зарегистрировался — запрос не " +
        "дошёл до серверов. Ничего не списано и место не занято. Попробуйте " +
        "снова, лучше в другой сети.",
    gettingCodes = "Получаем…",
    getActivationCode = "Получить код активации",
    registeringCodes = { n ->
        val code = ruPlural(n.toLong(), "код", "кода", "кодов")
        "Регистрируем $n $code… обычно это несколько минут, потому что " +
            "биллинг публикует по своему расписанию. Коды сохранены на " +
            "этом устройстве — если уйти с экрана или закрыть приложение, " +
            "они не потеряются."
    },
    eachCodeUsedOnce = "Введите один из них на каждом устройстве, которое " +
        "добавляете. Передавайте через мессенджер или вводите руками; " +
        "никогда не вставляйте ссылку seldato:// в браузер.",
    errInvalidToken = "Этот код неверен — проверьте, нет ли опечатки.",
    errRedeemUnavailable = "Эта сборка не умеет активировать коды.",
    errAccountStoreFailed = "Не удалось сохранить номер учётной записи на " +
        "устройстве, поэтому ничего не отправлено.",
    errNetworkNothingSaved = "Не удалось связаться с сервисом. Ничего не " +
        "потеряно — попробуйте снова, когда появится связь.",
    errInvalidAccountNumber = "Этот номер учётной записи неверен — " +
        "проверьте, нет ли опечатки.",
    errNoTopUpAvailable = "Эта подписка сейчас не может добавить устройство " +
        "— возможно, она закончилась.",
    errDeviceLimitReached = "Все места в подписке заняты — устройствами " +
        "или ещё не использованными кодами. Удалите устройство, которым " +
        "больше не пользуетесь, или используйте код, который у вас уже есть.",
    errAccountNotFound = "Учётная запись ещё не видна. После оформления " +
        "это может занять некоторое время.",
    errNetwork = "Не удалось связаться с сервисом. Попробуйте снова, когда " +
        "появится связь.",
    errAccountNotOnDevice = "На этом устройстве ещё нет учётной записи.",
    errSignedRequestFailed = "Не удалось отправить активацию — попробуйте " +
        "ещё раз.",
    errAccountNumberRequired = "Сначала введите ниже номер учётной записи.",
    errRequestFailed = "Не удалось связаться с сервисом. Проверьте " +
        "соединение и попробуйте снова.",
    sendEnrollmentRequest = "Отправить запрос на активацию",
    vpnServiceLabel = "Состояние VPN",
)

// ── Access ────────────────────────────────────────────────────────────

val s: Strings get() = Lang.current.value

/**
 * Russian noun agreement with three forms: one, few (2–4) and many,
 * where 11–14 always take the "many" form.
 */
private fun ruPlural(n: Long, one: String, few: String, many: String): String {
    // Only the last two digits decide the form, so 111 behaves like 11 and 1021 like 21. For a
    // negative n, Kotlin's % keeps the sign, so m100 is zero or negative and this check never
    // matches. Every Int count reaches here through toLong(), so one function serves both kinds of
    // caller.
    val m100 = n % 100
    // This must run before the last-digit test. Without it, 11 would end in 1 and take "one", and
    // 12 would take "few". The result would read "11 устройство" instead of "11 устройств".
    // Examples: 11, 12, 13, 14, 111 and 214 all return many here.
    if (m100 in 11..14) return many
    // Examples: 1, 21 and 101 end in 1 and are not in 11–14, so they give one, as in "21
    // устройство". The values 2, 3, 4, 22 and 104 give few, as in "22 устройства". Zero and
    // anything ending in 5–9 or 0 give many, as in "0 устройств", "5 устройств" and "20
    // устройств". A negative n leaves a remainder between −9 and 0, so it always falls to many.
    return when (n % 10) {
        // The "one" form covers every number ending in 1 except 11. Callers such as usedMax and
        // appsBypassing therefore sometimes pass a form that agrees with the surrounding phrase
        // rather than the dictionary singular. usedMax passes "устройства" here, to fit after
        // "из".
        1L -> one
        // The few form applies only to last digits 2, 3 and 4 outside 12–14. The Long literals are
        // required, because n % 10 is a Long and will not match Int constants.
        2L, 3L, 4L -> few
        else -> many
    }
}
